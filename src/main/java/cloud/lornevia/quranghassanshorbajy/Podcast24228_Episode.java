package cloud.lornevia.quranghassanshorbajy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import cloud.lornevia.quranghassanshorbajy.CacheItem.CacheState;

/**
 * Detail screen for one podcast episode. Between onStart and onStop it binds the playback and
 * cache services, and it follows their broadcasts to keep progress, status and menus in step.
 */
public class Podcast24228_Episode extends AndromoActivity
{
	// Whether download options are offered
	private static boolean downloadsEnabled = false;

        /**
         * -1 until onCreate looks the index up in ContentCatalog.
         */
        int podcastId = -1;

        // Navigation helper
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	// Whether the share menu item is shown
	private boolean shareEnabled = false;

	// Toolbar color swatch
	private int toolbarColor;

	// Current playlist and track index
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Only showTrack, with an index that has an item, and the saved
	 * instance state set it.
	 */
	private int trackIndex = -1;

	// Menu items that can be hidden/shown
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Download progress bar
	private ProgressBar downloadProgress;

	// Handler for delayed UI updates
	private final Handler handler = new Handler();

	// Current track playback position and duration
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	// Play and pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Tint color for buttons
	private int tintColor = 0xDFFFFFFF;

	// Music player controls service related fields
	private boolean serviceBindingPending;
	private boolean serviceBound;
	private AudioService audioService;

	// Audio cache service related fields
	private boolean cacheBindingPending;
	private boolean cacheBound;
	private AudioCacheService audioCache;

	// Last playing mode selected by the user (streaming vs. local file playback)
	private PlayMode playMode = PlayMode.STREAM;

	// Service binder related classes
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The service object comes from the binder's serviceReference. If that yields null,
			// nothing is marked bound and the UI is not synced.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

			// Show current track
			if (audioService != null)
			{
				serviceBound = true;

				// Synchronize media player with the user interface controls
				syncPlayerState();

				// Has a playlist been set for this activity?
				if (playlist != null)
				{
					// Yes, try to use the existing playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// No playlist specified in the audio service, use this activity's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						// Adopting the service's own instance keeps getCurrentIndex(),
						// getCurrentItem() and playerState on one object. Later comparisons
						// against the service then read live values.
						if (playlist.isSameAs(servicePlaylist))
						{
							// Playlist specified in the audio service is same as the local playlist, use it
							playlist = servicePlaylist;
						}
						else
						{
							// Playlists are different, is the service working on a different playlist?
							if (servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
							    servicePlaylist.playerState == AudioService.PlayerState.Playing ||
							    servicePlaylist.playerState == AudioService.PlayerState.Paused)
							{
								// Yes, leave the different playlist intact
							}
							else
							{
								// No, service playlist is not being processed, use the local playlist
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// Tell the OS we changed the menu
					supportInvalidateOptionsMenu();

					// Stop blinking "Now Playing" text if this activity's track is currently paused
					if (audioService != null)
					{
						// Blinking stops only when this screen's track is the paused current item
						// of the service.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.state == AudioService.PlayerState.Paused)
							{
								AudioItem item = playlist.getCurrentItem();
								if (item != null && item.isSameAs(audioService.getCurrentItem()))
								{
										stopBlinking();
								}
							}
						}
					}
				}
				else
				{
					// No playlist set for this activity, check for a service playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					String activityName = Podcast24228_Episode.this.getClass().getName();
					// With no playlist of its own, this screen takes over the service playlist
					// only when it was set by a type 2 player. Its className must also equal this
					// class name, or this class name must contain its classSuffix. Otherwise the
					// screen stays empty until a playlist arrives.
					if (servicePlaylist != null && servicePlaylist.size() > 0 &&
					    audioService.getPlayerType() == 2 &&
					    (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classSuffix)))
					{
						// Use service playlist in this activity
						playlist = servicePlaylist;
						// The adopted playlist's current track is shown, which also sets
						// trackIndex.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;

			if (audioCache != null)
			{
				// Asks the cache service to load this podcast's cache file. A LOADED broadcast
				// with this same file name then refreshes the download menu items.
				audioCache.requestFile("Podcast24228_cache.dat");

				if (playlist != null)
				{
					// Get current track information
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.url);

						// Restore progress bar position of cached tracks, except for current track that is playing
						boolean sameFile = false;
						if (audioService != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									sameFile = true;
								}
							}
						}

						if (sameFile == false)
						{
							restoreCachedProgress(item.url);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCache = null;
		}
	};

	// Blinker class
	private Blinker blinker = new Blinker(new Runnable()
	{
		private boolean blinkOn;

		// Each tick flips the visibility of the current time text. blinkOn starts false, so the
		// first tick hides the text that startBlinking just made visible.
		public final void run()
		{
			if (currentTimeText != null)
			{
				if (blinkOn)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				// Toggle blinkOn to on or off
				blinkOn = !blinkOn;
			}
		}
	});

	// Runnable to update progress bar while playing
	private Runnable progressUpdater = new Runnable()
	{
		// The updater reschedules itself every 1000 ms only while playing. Once paused or stopped
		// it ends after one last update, and syncPlayerState has to start it again. A position of
		// 0 or below shows "0:00".
		public final void run()
		{
			if (seekBar != null && audioService != null)
			{
				if ((audioService.isPlaying() || audioService.isPaused()))
				{
					boolean samePlaylist = false, sameIndex = false;
					if (playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							samePlaylist = true;
						}
					}
					if (samePlaylist)
					{
						if (audioService.currentTrackIndex == trackIndex)
						{
							sameIndex = true;
						}
					}

					if (samePlaylist && sameIndex)
					{
						int pos = audioService.getCurrentPosition();

						// Update progress bar position
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormat.formatTime(pos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						// Post a tick event in 1 second
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Broadcast event receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// New media player state, headlines or playback position
			if ("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED".equals(action))
			{
				// Get player state and player type from the received intent extras
				String stateName = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATE");
				int playerType = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("cloud.lornevia.quranghassanshorbajy.extra.CURRENT_ITEM");

				// Only process broadcasts related to this activity's audio track
				if (playerType == 2 && playlist != null && item != null &&
				    playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// stateName must be the exact name of a PlayerState constant. valueOf throws
					// for any other string and for null.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

					// Update buttons
					updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

					// Update status
					if (state == AudioService.PlayerState.Playing)
					{
						// Synchronize media player with the user interface controls
						syncPlayerState();

						startBlinking();

						// Refresh status
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						// Stop blinking current time text
						stopBlinking();

						// Show paused status
						showStatus(CacheState.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						resetProgress();

						startBlinking();

						// Show stopped status
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlayerState.Preparing)
					{
						// Start blinking current time text
						startBlinking();

						// Show "Buffering..." if not already presenting a status
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemoteFile())
							{
								if (audioCache == null || audioCache.isDownloaded(audioItem.url) == false)
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// Update "Goto Current Track" menu item visibility
					if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					// A state change for some other player or track means this screen's track is
					// no longer the one playing. The screen shows zero progress, a play button and
					// a blinking time.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED".equals(action))
			{
				String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE");

				// Only positions for this screen's file are applied. Each one is also stored in
				// the cache so the track can resume there later.
				if (isCurrentFile(filePath))
				{
					// Get new current media player position and update progress bar and text
					int pos = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_POSITION", 0);

					// Update progress bar and current time text
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.formatTime(pos));
					}

					// Remember current track position in the cache
					if (audioCache != null)
					{
						audioCache.setProgress(filePath, pos);
					}
				}
			}
			else if ("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Do nothing
			}
			else if ("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED".equals(action))
			{
				// Update current track index and update track status UI
				int trackIdx = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", -1);
				// Follows the service to its new track when it plays this screen's playlist. An
				// index with no item is ignored by showTrack.
				if (trackIdx != trackIndex && isPlaylistActive())
				{
					showTrack(trackIdx);
				}
			}
			else if ("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Cache file loaded
			if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED".equals(action))
			{
				// Check if the loaded cache file is this activity's cache file
				String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				// Cache services for other podcasts send the same broadcast, so only this
				// podcast's cache file name is accepted.
				if (filename != null && filename.equals("Podcast24228_cache.dat"))
				{
					updateDownloadMenuItems();
				}
			}
			// A download started
			else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				// Every URI filter in these receivers compares against getCurrentUri(). Null or
				// empty URIs are rejected first, so a screen without a playlist (current URI "")
				// never reacts to them.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateDownloadMenuItems();
				}
			}
			// Download complete, hide progress bar
			else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Hide progress bar
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					// Update download menu items
					updateDownloadMenuItems();

					// Play file if autoplay is true
					boolean autoPlay = intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
					// With autoplay, the finished download is handed straight to the service.
					// Either way the cache state is written with the service position when one is
					// available.
					if (autoPlay)
					{
						// Send intent to AudioService to start playing this track
						Intent playIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						showStatus(CacheState.PLAYING);
						// -1 means the position is unknown because no service is bound. The state
						// is then written without touching the stored progress.
						int pos = -1;

						// Remember the current playback position in the cache
						if (fromUri != null && audioCache != null && playlist != null)
						{
							if (audioService != null)
							{
								pos = audioService.getCurrentPosition();
							}
							if (pos != -1)
							{
								audioCache.setStatusWithProgress(fromUri, pos, CacheState.PLAYING);
							}
							else
							{
								audioCache.setStatus(fromUri, CacheState.PLAYING);
							}
						}

						// Pass it the selected track index and player type
						playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);

						// Send it to the audio service, which will take care of setting the new player as current player
						startAudioService(playIntent);
					}
					else
					{
						// Show "Downloaded" status
						showStatus(CacheState.DOWNLOADED);

						// Remember the current playback position in the cache
						int pos = -1;
						if (fromUri != null && audioCache != null && playlist != null)
						{
							if (audioService != null)
							{
								pos = audioService.getCurrentPosition();
							}
							if (pos != -1)
							{
								audioCache.setStatusWithProgress(fromUri, pos, CacheState.DOWNLOADED);
							}
							else
							{
								audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			// Deleted file from cache
			else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Show "Deleted" status
					setStatusText(context.getString(R.string.status_deleted));

					// Delay 4.5 seconds, then refresh the status
					if (handler != null)
					{
						// The "deleted" text stays for 4.5 s, then the live player or cache status
						// replaces it and the menu is refreshed.
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showStatus(CacheState.PAUSED);
									}
									else if (audioCache != null)
									{
										showStatus(audioCache.getStatus(getCurrentUri()));
									}
								}
								else if (audioCache != null)
								{
									showStatus(audioCache.getStatus(getCurrentUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					// Show "Downloaded file deleted" toast
					Toast.makeText(Podcast24228_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			// Cancelled download
			else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Update UI
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			// Error
			else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR".equals(action))
			{
				// Update UI
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			}
			// Status change
			else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE");

				// Only process if this activity represents the file in question
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()))
				{
					String statusString = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATUS");

					if (statusString != null)
					{
						// Update status text
						showStatus(CacheItem.CacheState.valueOf(statusString));

						// Update download/delete menu items
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Download progress
			if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Update UI
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long progress = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the byte count is shown.
					// With a known total, both values go through the same toProgress conversion,
					// and the bar hides once progress reaches the max.
					if (total > 0)
					{
						setStatusText(TimeFormat.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int prog = TimeFormat.toProgress(progress);
						int maxProg = TimeFormat.toProgress(total);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maxProg);
							downloadProgress.setProgress(prog);
							downloadProgress.setVisibility(prog < maxProg ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusText(TimeFormat.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					// Update menu items
					updateDownloadMenuItems();
				}
			}
			// Cancelled
			else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Update UI
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);

					// Hide progress bar
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
			// Error
			else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Update UI
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}

					// Hide progress bar
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
		}
	}

	// Broadcast event receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

        // Seek bar accessor (lazy-load)
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	// Resolve the cache status of a file.
	// Returns the fallback when audioCache is not yet bound or getStatus() returned NONE.
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState status = (audioCache != null) ? audioCache.getStatus(file) : CacheItem.CacheState.NONE;

		return (status == CacheItem.CacheState.NONE) ? fallback : status;
	}

	// Apply toolbar theme colors to buttons and text.
	// If explicitColor is -1, resolves via theme attribute.
	private void applyToolbarTheme(int explicitColor)
	{
		// Get the right tint color for the controller depending on the toolbar color
		if (explicitColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(Podcast24228_Episode.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tintColor = ThemeUtils.getColor(ThemeUtils.obtainTheme(Podcast24228_Episode.this, toolbarTheme));
			}
		}
		else
		{
			tintColor = explicitColor;
		}

		// Set the new tint color for the play/pause buttons
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the new text colors
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

        // Start audio service and bind to it if not already bound
	private void startAudioService(Intent playIntent)
	{
		startService(playIntent);

		// Bind the activity to the service unless already bound
		if (serviceBound == false)
		{
			serviceBindingPending = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlayerState();
		}
	}

	// Register a broadcast receiver that only receives broadcasts sent from within this app
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only
		// broadcasts from this app are delivered. Older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	// Helper to add a menu item by ID if it does not already exist.
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleResId);
		}
	}

        // Show the status
	private void showStatus(CacheItem.CacheState state)
	{
		// Load the status text view if needed
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		// Use the "enum to message" method to set the status text for easier translations
		if (statusText != null)
		{
			// Show nothing if STOPPED or READY
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(Podcast24228_Episode.this));
			}
		}
	}

        // Play with the given mode
	private void playWithMode(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// Make sure audio service uses a playlist corresponding to this activity
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				// Set audio service player to active
				audioService.setActive(true);
			}

			// Get current track information
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isAsset())
				{
					// Send intent to AudioService to start playing this track
					Intent playIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					// Pass it the selected track index and player type
					playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);

					// Pass the current seek position to the service
					int progress = getSeekPosition();
					playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", progress);
					if (audioCache != null)
					{
						audioCache.setProgress(item.url, progress);
					}

					showStatus(CacheState.PLAYING);

					// Send it to the audio service, which will take care of setting the new player as current player
					startAudioService(playIntent);
				}
				else
				{
					// A remote item has three outcomes. A downloaded copy plays from the file.
					// STREAM mode streams it. Otherwise it is queued for download, but only if its
					// cache state allows a new download.
					if (item.streamType.isLive() == false && item.isRemoteFile() == true)
					{
						if (audioCache != null)
						{
							// Remote item - Decide whether to play from file or stream based on the item's cache status
							if (audioCache.isDownloaded(item.url))
							{
								// If already downloaded, play the file
								// Send intent to AudioService to start playing this track
								Intent playIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								// Pass it the selected track index and player type
								playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);

								// Pass the current seek position to the service
								int progress = getSeekPosition();
								playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", progress);
								audioCache.setProgress(item.url, progress);

                                                                // If the audio service is already streaming this file, use the service status
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
								{
									showStatus(CacheState.STREAMING);
								}
								else
								{
									showStatus(CacheState.PLAYING);
								}

								// Send it to the audio service, which will take care of setting the new player as current player
								startAudioService(playIntent);
							}
							else if (mode == PlayMode.STREAM)
							{
								// If not downloaded, play remote file from the audio service
								// Send intent to AudioService to start playing this track
								Intent playIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								// Pass it the selected track index and player type
								playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);

								// Pass the current seek position to the service
								int progress = getSeekPosition();
								playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", progress);
								audioCache.setProgress(item.url, progress);

								// If the audio service is already playing this file locally, use the service status
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal())
								{
									showStatus(CacheState.PLAYING);
								}
								// Otherwise start streaming
								else
								{
									showStatus(CacheState.STREAMING);
								}

								// Send it to the audio service, which will take care of setting the new player as current player
								startAudioService(playIntent);
							}
							else if (isDownloadable(item.url))
							{
								// Cache this file
								String fileUri = item.url;

								if (fileUri != null && fileUri.length() > 0)
								{
									// Storage must be available before queuing. The position is
									// saved first so playback can resume there once the file is
									// cached.
									if (StorageUtils.isStorageAvailable())
									{
										// Save current progress in cache
										audioCache.setProgress(item.url, getSeekPosition());

										// Start the download
										if (audioCache.startDownload(fileUri, false, true) == false)
										{
											Toast.makeText(Podcast24228_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(Podcast24228_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}

								}
							}
						}
						else
						{
							Toast.makeText(Podcast24228_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	// Enable/disable the play/pause buttons
	private void updatePlayPauseButtons(boolean isPlay)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Map click listeners to the buttons layout
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// Playing (true) shows the pause button and makes a tap anywhere on the buttons area
			// pause. Otherwise taps play.
			buttonsView.setOnClickListener(isPlay? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlay ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlay ? View.VISIBLE : View.GONE);
		}
	}

	// Returns true if a file can be downloaded (= if it is not already in the cache)
	private boolean isDownloadable(String filePath)
	{
		// Local file checks
		if (audioCache != null)
		{
			// Check cache status
			CacheItem.CacheState status = audioCache.getStatus(filePath);
			switch (status)
			{
				case DOWNLOADED:
				case DOWNLOADING:
				case QUEUED:
				case PLAYING:
					return(false);

				default:
					return(true);
			}
		}
		else
		{
			// No file cache available
			return(false);
		}
	}

	// Show track information
	private void showTrack(int trackIdx)
	{
		if (playlist != null)
		{
			// An index with no item, including -1, is ignored, and trackIndex keeps its old value.
			AudioItem item = playlist.getItem(trackIdx);
			if (item != null)
			{
				// Update current track index
				trackIndex = trackIdx;

				// Get item information
				String title = item.title;
				String description = item.description;

				String date = "";
				// Parsed dates are shown as a relative span with minute resolution and abbreviated
				// month. A date string that cannot be parsed is shown as it is, and an empty one
				// hides the date view.
				if (item.date != null && item.date.length() > 0)
				{
					Date itemDate = DateParser.parse(item.date);
					Date currentDate = new Date();

					if (itemDate != null)
					{
						date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = item.date;
					}
				}

				// Set title text
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}

				// Set "Track n of N" message or hide
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The index is shown 1-based: index 0 in a 12-item playlist is formatted with
					// 1 and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set creation date text or hide
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set description text
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
				{
					if (description != null)
					{
						textView.setText(description);
					}
					else
					{
						textView.setText(getString(R.string.no_description));
					}
				}

				// Set artist text or hide
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(artistName);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Show status (if cached)
				refreshStatus(item.url);

				// Restore progress bar position from the cache, or start it at 0 when none is stored
				resetProgress();
				restoreCachedProgress(item.url);

				// Set total time
				if (item.duration > 0)
				{
					setTotalTime(TimeFormat.formatDuration(item.duration));

					if (getSeekBar() != null)
					{
						// duration is turned into milliseconds to match the positions the
						// service reports, e.g. 90 s gives a max of 90000. Values above 2,147,483
						// s overflow int.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Update "Go to current track" menu item
				updateGotoMenuItem();

				// Update "Download" and "Delete" menu items
				updateDownloadMenuItems();

				// Update "Play" and "Pause" buttons
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
				}

				if (audioService != null)
				{
					AudioService.PlayerState state = audioService.getState();

					// Update play and pause button and status
					if (state == AudioService.PlayerState.Playing)
					{
						// Synchronize media player with the user interface controls
						syncPlayerState();

						startBlinking();

						// Refresh status
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlayerState.Paused)
					{
						// Stop blinking current time text
						stopBlinking();

						// Show paused status
						showStatus(CacheState.PAUSED);
					}
					else if (state == AudioService.PlayerState.Stopped)
					{
						// Update progress bar and current time
						resetProgress();

						startBlinking();

						// Show stopped status
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlayerState.Preparing)
					{
						// Start blinking current time text
						startBlinking();

						// Show "Buffering..." if not already presenting a status
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemoteFile())
							{
								if (audioCache == null || audioCache.isDownloaded(audioItem.url) == false)
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				// Log Analytics event
				String catalogName = ContentCatalog.getName(Podcast24228_Episode.this, podcastId);
				Analytics.logEvent("Podcast (" + catalogName + ")", "Show Track", title);
			}
		}
	}

        // Is the current playlist currently playing?
	private boolean isPlaylistActive()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				return(playlist.isSameAs(audioService.getPlaylist()));
			}
		}

		return(false);
	}

	// Tells if the specified file is queued or downloading.
	private boolean isInProgress(String filePath)
	{
		// Local file checks
		if (audioCache != null)
		{
			// Check cache status
			CacheState status = audioCache.getStatus(filePath);
			switch (status)
			{
				case QUEUED:
				case DOWNLOADING:
					return(true);

				default:
					return(false);
			}
		}
		else
		{
			// No file cache available
			return(false);
		}
	}

	// Returns true if this activity's track is the one loaded in the player
	private boolean isCurrentTrackActive()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				return(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			}
		}

		return(false);
	}

        // Returns true if this file is the current file being streamed/played
	private boolean isCurrentFile(String filePath)
	{
		return(filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUri()));
	}

	// Pause current media player track
	private void pausePlayback()
	{
		// A pause is sent only when the service is on this playlist and index. The cache is marked
		// PAUSED before the intent goes out.
		if (audioService != null && playlist != null)
		{
			// Pause playing if the currently playing track is the one in this activity
			boolean samePlaylist = false, sameIndex = false;
			if (playlist.isSameAs(audioService.getPlaylist()))
			{
				samePlaylist = true;
			}
			if (samePlaylist)
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					sameIndex = true;
				}
			}

			if (samePlaylist && sameIndex)
			{
				// Set cache status to PAUSED
				if (audioCache != null)
				{
					audioCache.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				// Send intent to AudioService to pause playback
				Intent pauseIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

				// Send it to the audio service
				startService(pauseIntent);
			}
		}
	}

        // Set the status text
	private void setStatusText(String text)
	{
		// Load the status text view if needed
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	// Return seek position
	private int getSeekPosition()
	{
		// Milliseconds from the seek bar, or 0 when the bar is missing.
		return(getSeekBar() != null ? seekBar.getProgress() : 0);
	}

        // Refresh current status
	private void refreshStatus(String fileUri)
	{
		if (audioCache != null)
		{
			// Get and display cache status
			showStatus(audioCache.getStatus(fileUri));
		}
	}

        // Get the URI of the current track in this activity
	private String getCurrentUri()
	{
		// Returns "" when there is no playlist or no track shown, which the URI comparisons above
		// treat as no match.
		if (playlist != null && playlist.getItem(trackIndex) != null)
		{
			return(playlist.getItem(trackIndex).url);
		}

		return("");
	}

	// Restore progress bar position from the cache
	private void restoreCachedProgress(String filePath)
	{
		if (audioCache != null)
		{
			int pos = audioCache.getProgress(filePath);
			// Only positive cached positions are applied. A stored 0 leaves the bar as it is.
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.formatTime(pos));
				}
			}
		}
	}

	// Update "Goto Current Track" menu item visibility
	private void updateGotoMenuItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisible = gotoTrackItem.isVisible();
			// Shown only when the service plays this playlist but its current index differs from
			// the track on screen. The menu is invalidated only when visibility actually flips.
			boolean desiredVisibility = (audioService != null && trackIndex != -1 &&
										isPlaylistActive() && ((playlist != null) && playlist.getCurrentIndex() != trackIndex));

			if (currentVisible != desiredVisibility)
			{
				gotoTrackItem.setVisible(desiredVisibility);

				// Tell the OS we changed the menu
				supportInvalidateOptionsMenu();
			}
		}
	}

        // Set total time text
	private void setTotalTime(String total)
	{
		// Set total time text in UI
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(total);
		}
	}

        // Update "Download" and "Delete" menu items visibility
	private void updateDownloadMenuItems()
	{
		// Collects changes so supportInvalidateOptionsMenu is called at most once and only when a
		// visibility really changed.
		boolean somethingChanged = false;

		if (audioCache != null && playlist != null)
		{
			String currentFile = getCurrentUri();
			// With no cache bound or no playlist, all three download items are hidden.
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteNotDownloaded = (item != null && item.isRemoteFile() && audioCache.isDownloaded(currentFile) == false);

			if (downloadItem != null)
			{
				boolean currentVisibility = downloadItem.isVisible();
				boolean desiredVisibility = (isRemoteNotDownloaded && isDownloadable(currentFile));

				if (currentVisibility != desiredVisibility)
				{
					downloadItem.setVisible(desiredVisibility);
					somethingChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean isDownloading = (audioCache != null ? (audioCache.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING) : false);
				boolean desiredVisibility = isRemoteNotDownloaded && isDownloading;
				if (currentVisibility != desiredVisibility)
				{
					cancelDownloadItem.setVisible(desiredVisibility);
					somethingChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean currentVisibility = deleteItem.isVisible();
				boolean desiredVisibility = audioCache.isDownloaded(getCurrentUri());
				if (currentVisibility != desiredVisibility)
				{
					deleteItem.setVisible(desiredVisibility);
					somethingChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				somethingChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				somethingChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				somethingChanged = true;
			}
		}

		if (somethingChanged)
		{
			// Tell the OS we changed the menu
			supportInvalidateOptionsMenu();
		}
	}

	// Set current time text
	private void setCurrentTime(String time)
	{
		// Set current time text in UI
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

        // Update progress bar and current time
	private void resetProgress()
	{
		// Reset progress bar and current time
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	// Synchronize media player with the user interface controls
	private void syncPlayerState()
	{
		// Find the SeekBar and populate the total duration if possible
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean samePlaylist = false, sameIndex = false;
			// sameIndex is checked only after samePlaylist, because a matching index on another
			// playlist means a different track.
			if (playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()))
				{
					samePlaylist = true;
				}
			}
			if (samePlaylist)
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					sameIndex = true;
				}
			}

			// Live values from the service are used only when it is prepared and on this exact
			// playlist and index. In every other case the cached position for this screen's item
			// is shown.
			if (audioService.isPrepared() && samePlaylist && sameIndex)
			{
				// Update progress bar maximum
				seekBar.setMax(audioService.getDuration());

				// Update progress bar position and current time text
				int pos = audioService.getCurrentPosition();

				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Update total duration text
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0)
				{
					setTotalTime(TimeFormat.formatTime(totalDuration));
				} else
				{
					setTotalTime("0:00");
				}

				// Change seek bar while playing
				if (audioService.isPlaying())
				{
					// This starts the once-a-second progressUpdater chain. The chain stops itself
					// as soon as the service is no longer playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				// Load progress from cache
				int pos = -1;
				if (audioCache != null && item != null)
				{
					pos = audioCache.getProgress(item.url);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Register listener to respond to user changing media player seek position
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar seekBar,
													int progress,
													boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean samePlaylist = false, sameIndex = false;
							if (playlist != null)
							{
								if (playlist.isSameAs(audioService.getPlaylist()))
								{
									samePlaylist = true;
								}
							}
							if (samePlaylist)
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									sameIndex = true;
								}
							}

							if (samePlaylist && sameIndex)
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.formatTime(progress));

							// Remember current position in the cache
							if (audioCache != null)
							{
								audioCache.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				public final void onStartTrackingTouch(SeekBar seekBar)
				{
					// Do nothing
				}

				public final void onStopTrackingTouch(SeekBar seekBar)
				{
					// Do nothing
				}
			});

			if (audioService != null)
			{
				// Update the "Pause" button according to current playing state
				boolean playing = audioService.isPlaying();
				// The pause button is shown only when the service is playing and on this screen's
				// index. sameIndex can only be true when the playlists match.
				boolean isPlayButton = (playing == false || sameIndex == false);
				updatePlayPauseButtons(isPlayButton == false);
			}
		}
	}

        // Stop blinking the current time text
	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	// Start blinking the current time text
	private void startBlinking()
	{
		// Blinking starts only once currentTimeText has been looked up by setCurrentTime. Before
		// that this call does nothing.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();

			// When starting the blinker, default to the "on" state
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

        // Click listeners used for play and pause buttons
	private final class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View view)
		{
			playWithMode(playMode);

			// Log Analytics event
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24228");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

        private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	protected boolean isParentReachable()
	{
		return(navigationHelper.isReachable(this, "material"));
	}

	protected String getActivityTypeForAnalytics()
	{
		return("Podcast Episode");
	}

	protected boolean isDetailActivity()
	{
		return(true);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must call through to super.onCreate() at the top of the onCreate() method.
		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Podcast24228_activity_title);

		// Load button handlers
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Handle touches to the image buttons
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Look up the podcast catalog index
		if (podcastId == -1)
		{
                    // The catalog index is looked up once per instance. The analytics events in
                    // showTrack use it to find the catalog name.
                    podcastId = ContentCatalog.findPlaylistIndex(this, "cloud.lornevia.quranghassanshorbajy.Podcast24228");
		}

		// Restore instance state
		if (savedInstanceState != null)
		{
			// Set current track (in case it was saved and has changed)
			trackIndex = savedInstanceState.getInt("Track");

			// Show last track information
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// Pick up the track index passed by the main activity
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);

				// Get saved playlist reference from the application object and make it current
				playlist = Podcast24228_PlaylistManager.getCurrentPlaylist();

				// Show track information for the last track
				showTrack(trackIdx);
			}
		}

		// Load the main ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Control the volume using hardware keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply default toolbar tint colors
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track index
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// Change toolbar color and scroll views unless default color
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout innerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (innerLayout != null)
			{
				innerLayout.setBackgroundColor(toolbarColor);
			}

			innerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (innerLayout != null)
			{
				innerLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply toolbar theme colors
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist is taken from Podcast24228_PlaylistManager only when none is held. A
		// playlist adopted from the service or from onNewIntent is kept across restarts.
		if (playlist == null)
		{
			// Get current playlist reference from the application object
			playlist = Podcast24228_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast24228_PlaylistManager.getCurrentPlaylist();
		}

		// Pick up the track index passed by the main activity or restore it on a screen rotation
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				// Show track information for the last track
				showTrack(trackIndex);
			}
			// Pick up the track index passed by the main activity
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIdx != -1)
					{
						// Show track information for the last track
						showTrack(trackIdx);
					}
				}
			}
		}

		// Set play mode according to current preference
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service if not presently bound
		if (serviceBound == false)
		{
			// serviceBindingPending prevents a second bindService while the first connection is
			// still in flight. onServiceConnected is what sets serviceBound.
			if (serviceBindingPending == false)
			{
				serviceBindingPending = true;

				// Start audio service and set the player type
				Intent playIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.START", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);

				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Start audio cache service as well if not presently bound to the audio cache service
		if (cacheBound == false)
		{
			if (cacheBindingPending == false)
			{
				cacheBindingPending = true;

				// Start audio cache service
				Intent cacheIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register broadcast event receivers
		if (audioReceiver == null)
		{
			// Create intent filter
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerAppReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null)
		{
			// Create intent filter
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			// Create intent filter
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerAppReceiver(cacheReceiver, intentFilter);
			}
		}

		// Synchronize media player with the user interface controls
		syncPlayerState();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Overwrite the original launch intent
			setIntent(intent);

			// If previous playlist is active, keep using that one
			Playlist intentPlaylist = Podcast24228_PlaylistManager.getCurrentPlaylist();
			// A new intent replaces the playlist only if the manager has one, and it replaces the
			// track only when TRACK_INDEX is given.
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}

			// Show the track passed in the intent
			int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIdx != -1)
			{
				showTrack(trackIdx);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save cache before closing
		if (audioCache != null)
		{
			// The cache must be saved before the unbind below clears audioCache. When not bound,
			// the cache service is started with a SAVE_CACHE intent for the same file name.
			audioCache.saveCache("Podcast24228_cache.dat");
		}
		else
		{
			// Send intent to AudioCacheService to save the cache
			Intent saveCacheIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", "Podcast24228_cache.dat");
			startService(saveCacheIntent);
		}

		// Unbind from the audio playback service if bound to it or a bind is still pending
		if (serviceBound || serviceBindingPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingPending = false;
			audioService = null;
		}

		// Unbind from the audio cache service if bound to it or a bind is still pending
		if (cacheBound || cacheBindingPending)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindingPending = false;
			audioCache = null;
		}

		// Unregister broadcast event receivers
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Reset loaded views
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	// Add the menu items from the XML definition.
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get menu items references
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			// Set the share icon
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// With sharing off, the share item is removed from the menu, not just hidden.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Called when the user taps a toolbar menu item.
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle menu item choices
		switch (item.getItemId())
		{
			case R.id.stop:
				if (isPlaylistActive())
				{
					// Send intent to AudioService to stop playback entirely
					Intent stopIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					// Send it to the audio service
					startService(stopIntent);
				}
				return(true);

			case R.id.rewind:
				// Rewinding resets the cached position of the service's current item, which may
				// not be the track on screen. The bar here is reset only when the two match.
				if (isPlaylistActive())
				{
					// Rewind current track
					audioService.seekTo(0);

					// Set current cached position to 0 (beginning of the file) in case playback is stopped before the beginning is reached
					if (audioCache != null && playlist != null)
					{
						AudioItem activeItem = playlist.getCurrentItem();
						if (activeItem != null)
						{
							audioCache.setProgress(activeItem.url, 0);
						}
					}

					// Reset progress bar and current time text if still active
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return(true);

			case R.id.download:
				// Send intent to media cache to download this track
				if (audioCache != null)
				{
					audioCache.startDownload(getCurrentUri(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return(true);

			case R.id.cancel_download:
				// Cancel the download of this track
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentUri());
				}

				return(true);

			case R.id.delete:
				// Remove file from cache by marking it as deleted
				if (audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return(true);

			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(Podcast24228_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast24228_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return(true);

           		case R.id.share:
				// Share track information
				String appTitle = this.getTitle().toString();

				String track = "";
				if (playlist != null)
				{
					// Get current track
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						String title = audioItem.title;
						String artistName = audioItem.artist;
						String albumTitle = audioItem.album;
						String itemDate = audioItem.date;

						boolean hasArtistName = false, hasAlbumTitle = false, hasItemDate = false;
						if (artistName != null && artistName.length() > 0)
						{
							hasArtistName = true;
						}
						if (albumTitle != null && albumTitle.length() > 0)
						{
							hasAlbumTitle = true;
						}
						if (itemDate != null && itemDate.length() > 0)
						{
							hasItemDate = true;
						}

						track = title;

						if (hasArtistName || hasAlbumTitle || hasItemDate)
						{
							track += " (";

							if (hasArtistName)
							{
								track += artistName;

								if (hasAlbumTitle)
								{
									track += ", " + albumTitle;
								}

								if (hasItemDate)
								{
									Date date = DateParser.parse(itemDate);
									if(date != null)
									{
										track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbumTitle)
							{
								track += albumTitle;

								if (hasItemDate)
								{
									Date date = DateParser.parse(itemDate);
									if (date != null)
									{
										track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}

							else if (hasItemDate)
							{
								Date date = DateParser.parse(itemDate);
								if (date != null)
								{
									track += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							track += ")";
						}

						track += " ";
						track += audioItem.url;
					}
				}
				else
				{
					track = appTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, track));

				startActivity(shareIntent);

				return(true);

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));

				return(true);
		}

		// Handle item selection
		return(super.onOptionsItemSelected(item));
	}

	// Call to update the screen (refresh) option buttons.
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update "Goto Current Track" menu item visibility
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				// Hidden when the service plays another playlist, has no current track (-1), or is
				// already on the track shown here.
				gotoTrackItem.setVisible(playlist.isSameAs(audioService.getPlaylist()) && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// With downloadsEnabled false, the download, cancel and delete items are always hidden
		// here, whatever the cache state.
		if (downloadsEnabled && audioCache != null && playlist != null)
		{
			String currentFile = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteNotDownloaded = (item != null && item.isRemoteFile() && audioCache.isDownloaded(currentFile) == false);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isRemoteNotDownloaded && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isRemoteNotDownloaded && isInProgress(currentFile));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCache.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	// Used to fill the context menu.
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null)
		{
			// Set title
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Set menu items according to remote item cache status
			if (audioCache != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);

				if(item != null && item.isRemoteFile() && audioCache.isDownloaded(getCurrentUri()) == false)
				{
					if (downloadsEnabled && isDownloadable(getCurrentUri()))
					{
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}

					if (isInProgress(getCurrentUri()))
					{
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String filePath = getCurrentUri();
					boolean notPlaying = true;
					if (audioCache != null)
					{
						CacheItem.CacheState status = audioCache.getStatus(filePath);

						// Streaming, downloading, downloaded, playing and paused states hide the
						// stream entry. The stream entry is offered only for an idle track.
						if(status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING ||
							status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING ||
							status == CacheItem.CacheState.PAUSED)
						{
							notPlaying = false;
						}
					}

					if (notPlaying)
					{
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() == true && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() == true && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (isCurrentTrackActive() == false || (isCurrentTrackActive() && audioService.isPlaying() == false))
					{
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() == true && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() == true && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// With no service, isCurrentTrackActive() is false, so the right side of the
					// condition is never evaluated and only play is offered.
					if (isCurrentTrackActive() == false || (isCurrentTrackActive() && audioService.isPlaying() == false))
					{
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only when the bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCache.isDownloaded(getCurrentUri()))
				{
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	// Applies the user's context menu selection.
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
				if (audioCache != null)
				{
					audioCache.startDownload(getCurrentUri(), false, true);
				}
				else
				{
					Intent downloadIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}

				// Log Analytics event
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24228");

				return(true);

			case 12:
				if (audioCache != null)
				{
					audioCache.startDownload(getCurrentUri(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return(true);

			case 13:
				// Send intent to media cache to cancel download of this track
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentUri());
				}
				return(true);

			// Id 14 always streams, while id 15 follows the play mode from the preferences.
			case 14:
				// Play
				playWithMode(PlayMode.STREAM);

				// Log Analytics event
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24228");
				return(true);

                        case 15:
                                // Play
				playWithMode(playMode);

				// Log Analytics event
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24228");
				return(true);

			case 16:
				// Pause
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				return(true);

			case 17:
				// Stop
				if (isPlaylistActive())
				{
					// Send intent to AudioService to stop playback entirely
					Intent stopIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					// Send it to the audio service
					startService(stopIntent);
				}
				return(true);

			case 18:
				if (isPlaylistActive())
				{
					// Rewind current track
					audioService.seekTo(0);

					// Set current cached position to 0 (beginning of the file) in case playback is stopped before the beginning is reached
					if (audioCache != null && playlist != null)
					{
						AudioItem activeItem = playlist.getCurrentItem();
						if (activeItem != null)
						{
							audioCache.setProgress(activeItem.url, 0);
						}
					}

					// Reset progress bar and current time text if still active
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return(true);

			case 19:
				// Remove file from cache by marking it as deleted
				if (audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}

				return(true);
		}

		return(super.onContextItemSelected(item));
	}
}
