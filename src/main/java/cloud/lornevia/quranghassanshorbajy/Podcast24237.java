/*
 * Shows a podcast's episode list from a Playlist, plays it through a bound AudioService and
 * downloads or caches episodes through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or, when expandable, loaded and expanded by
 * Podcast24237_PlaylistManager, which answers with broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers four receivers, and onStop saves an expandable
 * playlist, cancels the status task, unbinds and unregisters them again. List taps and
 * context-menu choices become service intents or direct cache calls, and ringtone requests pass
 * write-settings and storage permission checks before SetRingtoneService is started. A
 * CacheStatusTask, started when either service connects and when the cache file loads, matches
 * cache entries against files on disk and the player's state.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast24237 extends AndromoActivity
		implements View.OnClickListener,
		PodcastAdapter.EpisodeClickListener, PodcastAdapter.ContextMenuListener {

	/**
	 * Ids for showDialog and onCreateDialog. Showing the getting-info dialog starts the metadata
	 * load in onPrepareDialog, and the load's result removes that dialog and shows the track-info
	 * dialog.
	 */
	public static final int DIALOG_ID_TRACK_INFO = 2;
	public static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Gates the download entries in buildContextMenu: while false, the group 11 and 12 items are
	 * not added.
	 */
	private static boolean showDownloadOptions = false;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper navHelper =
			new AndromoActivity.ActivityHelper();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound is set once the cache connection reports in, and cacheBinding as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true and clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask statusTask;
	/**
	 * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track-info dialog shows. They are written by
	 * fillTrackInfo or the metadata callback, saved in the bundle and restored in onCreate, so the
	 * dialog can be shown again with the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value saved in the bundle makes onCreate
	 * treat track info as needing a reload.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The loader now running for the getting-info dialog; cancelled when that dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoLoader trackInfoTask;
	// The last stream address whose Shoutcast info could not be read
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the audio service connects or refreshAdapter runs
	 * with a service present; each of those clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set while the system retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only while the menu holds a refresh action. refreshInProgress records
	 * a spinner request made before that item existed, and onCreateOptionsMenu applies it.
	 * needRefreshAction decides whether the refresh action is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; saved and restored so the dialog
	 * state outlives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * -1 means the section has not been looked up yet; onCreate fills it from ContentCatalog.
	 */
	int sectionIndex = -1;
	/**
	 * The permission flow's saved request code (1 ringtone, 2 notification, 3 alarm) and list
	 * position; -1 in either means no request is pending. They survive the trip to the system
	 * settings screen and the permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast statusToast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set on connection; serviceBinding is set when bindService is called so a
	 * second bind is not started before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = false;
	/**
	 * Which visibility the blinker applies on its next run.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The display rotation captured in onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * On connection, when the service already holds a non-empty playlist equal to this one, that
	 * instance is adopted so the rows show the service's current index and state. When the service
	 * holds nothing, this playlist is handed over. When it holds a different, non-empty playlist,
	 * nothing is handed over, but the status task and any pending autoplay still run.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceReference; audioService is checked for
			// null below before any use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance rather than keeping the local one keeps both
					// views of the current index and player state the same object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setReloadRequired(true);
						PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setReloadRequired(true);
				}
				// Reconciles cache entries with the newly available player state.
				startStatusTask();
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu recomputes whether "go to current track"
			// is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Asks the cache service for this screen's cache file. The answer arrives later as a
			// LOADED broadcast naming that file, which restarts the status task and redraws the
			// list.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestFile("Podcast24237_cache.dat");
			// When the service is playing this same playlist it is flagged for reload, as done
			// after each playback command here.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setReloadRequired(true);
			}
			// Gives the adapter the cache so rows can show download and progress state.
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The snapshot and the adapter's cache reference are dropped so rows stop querying a
			// service that is gone.
			cacheBound = false;
			cacheSnapshot = null;
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	// Toggles the visibility of the current time text
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the player's position into the seek bar and time text. A position of -1 means
			// no position is known: the bar gets -1 and the text reads 0:00.
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself every 1000 ms only while the service is playing, so the loop
					// ends by itself once playback stops or pauses.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Podcast24237.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens that can act as this screen's parent, read from a resource
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor,
			int toolbarPopupSwatchColor) {
		// -1 means no swatch colour was found, and the previous colour is kept.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores saved state and then takes one of three paths: load an
		// expandable playlist through the manager, build a fixed playlist from resources at once,
		// or, when a load is already running, wait for its broadcast.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast24237_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the unset marker, so a value already present is kept.
		if (sectionIndex == -1) {
			sectionIndex = ContentCatalog.getSectionIndex(this);
		}

		boolean reloadTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// True when a fetch was under way or the dialog was open. Either one forces a fresh
			// playlist load below, as the saved track info may refer to current data.
			reloadTrackInfo = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored text back into the title view at once.
			if (statusText != null)
				setStatusText(statusText);
			refreshInProgress = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			reloadTrackInfo = false;
		}

		// No autoplay is requested from this screen's creation.
		pendingAutoPlay = false;

		// While the playlist is loading, wait for the load to complete.
		if (!Podcast24237_PlaylistManager.isLoading(this)) {
			// A playlist is expandable depending on the track type and file arrays; expandable
			// lists get a refresh action and are loaded through the manager service.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24237_track_types,
					R.array.Podcast24237_track_files);
			if (playlistExpandable) {
				// Worked choice: with showingTrackInfo false and reloadTrackInfo false the load
				// accepts a saved copy up to DAY_IN_MILLIS (86,400,000 ms) old; if either is true
				// the maximum age is 0, so the saved copy is not used.
				needRefreshAction = true;
				// Don't use the cached copy when the track info is being shown
				// or reloaded; otherwise it may be up to a day old.
				loadPlaylist(!showingTrackInfo && !reloadTrackInfo ?
						DateUtils.DAY_IN_MILLIS :
						0L);
			} else {
				// Fixed playlists are built here from four parallel resource arrays. At this point
				// the playlist field and the service are both still null, so getShuffleMode yields
				// SEQUENTIAL.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.playlistPath = "Podcast24237/podcast_playlist_647573_409637_24237";
				expander = expander.addTracks(this,
						R.array.Podcast24237_track_files,
						R.array.Podcast24237_track_titles,
						R.array.Podcast24237_track_descriptions,
						R.array.Podcast24237_track_types);

				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffle = getShuffleMode();
				expander.repeat = Playlist.RepeatMode.OFF;
				// The class name given to each item, matching the episode screen opened from the
				// list.
				expander.itemClassName = "cloud.lornevia.quranghassanshorbajy.Podcast24237_Episode";
				playlist = expander.build();
				// Creates the adapter for the new playlist and restores the saved scroll position.
				refreshAdapter();
			}
		} else {
			// A load is already under way. Without saved state the flags are computed here; with
			// it they came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Podcast24237_track_types,
								R.array.Podcast24237_track_files);
			}
			// The spinner stays until the manager's PLAYLIST_EXPANDED or error broadcast arrives.
			if (Podcast24237_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a banner ad into the layout's ad container.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time in lastRotation.
		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 50 is the request code used by requestSettingsPermission for the system write-settings
		// screen. If the permission was granted there, the stored request continues to the storage
		// check; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1)
					ensureStorageThenSave(pendingRequestCode, pendingItemId);
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With showShareAction set, share is forced into the toolbar with its own icon; otherwise
		// it is removed from the menu.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu was built, as recorded by refreshInProgress, is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes the menu with the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;
			case R.id.share: {
				// The share text is built in order of preference: the service's now-playing text
				// formatted with listening_to, followed by a space and the current item's url;
				// else a description of the playlist's current item; else listening_to with the
				// section name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
							!text.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, text);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}

				String text = shareText.length() == 0 ?
						getString(R.string.listening_to,
								ContentCatalog.getName(this, sectionIndex)) :
						shareText;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					// Stopping is sent as an intent to the service's stop action rather than as a
					// direct call.
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first, then asks the manager to expand again. Two
				// events are logged, one tagged with this podcast and one without a tag.
				savePreferences();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24237");
				Analytics.logEvent("Podcast", "Refresh", null);
				result = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			// Each repeat choice needs a playlist; returning false lets the base class try the
			// item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				// Opens the current episode only when the service holds an equal playlist and it
				// has a current index. The playlist goes to the manager's static slot so the
				// episode screen reads the same instance, and CLEAR_TOP brings an existing episode
				// screen forward.
				if (playlist != null && audioService != null) {
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playlistIsCurrent && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast24237_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast24237_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		// Items this switch did not handle go to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same test as the goto_current_track handler, so the item is visible only when
		// choosing it will open an episode.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				menuItem.setVisible(playlistIsCurrent && currentIndex != -1);
			} else {
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the adapter on first use with this activity as click, episode and context-menu
	 * listener, and later just swaps the playlist and cache. It then scrolls to the saved
	 * "listIndex", defaulting to 0, and plays a pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast24237));
			} else {
				PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped OR (paused AND on another playlist): playback starts when
				// nothing is loaded or when another playlist is paused, but not when this playlist
				// is only paused.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistIsCurrent) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, returning to the screen refreshes the ads and the list.
		// EXPANDED status triggers a new expansion, SAVED a reload accepting a copy up to a day
		// old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast24237_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play-mode preference is read again on each start, so changes made in the preferences
		// screen apply on return.
		playMode = PodcastPreferences.getPlayMode(this);
		bindAudioService();

		// Start and bind to the audio cache service
		if (!cacheBound && !cacheBinding) {
			// Marked before bindService so a later onStart cannot bind a second time while the
			// connection is pending.
			cacheBinding = true;
			bindService(new Intent(
							"cloud.lornevia.quranghassanshorbajy.AudioCache.action.START",
							null, this,
							AudioCacheService.class),
					audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so every start/stop pair registers and unregisters each receiver once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Playback state, position, track, now-playing text and error broadcasts from the audio
		// service.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Result broadcasts from SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"cloud.lornevia.quranghassanshorbajy.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Load, save, expand and error broadcasts from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		// Tears down in roughly the reverse order of onStart: save, stop the status task, unbind
		// services, then unregister receivers.
		super.onStop();
		// Save the expandable playlist unless a save is already under way
		if (playlistExpandable &&
				!Podcast24237_PlaylistManager.isSaving(this))
			savePlaylist();

		// The status task reads both services, so it is cancelled before they are unbound.
		if (statusTask != null) {
			statusTask.cancel(true);
			statusTask = null;
		}

		// Unbinds even if the connection has not arrived yet; both flags are reset so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops its cache reference before the cache service is unbound.
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache(null);

		if (cacheBound || cacheBinding) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The title view is looked up again by the next setStatusText.
		trackTitleView = null;
		progressBar = null;

		// Also clears refreshInProgress, so no stale spinner request carries into the next menu.
		hideRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real item is stored; its presence on restore is what makes onCreate reload track
		// info.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is shown; otherwise no
		// offset is written and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saves whether a spinner was requested, so onCreateOptionsMenu can show it again after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated with a retained instance; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The track-info dialog. Both OK and cancel clear showingTrackInfo so the dialog is
			// not brought back after recreation.
			case DIALOG_ID_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// The indeterminate getting-info dialog. Cancelling it cancels the loader, forgets the
			// pending item and removes the dialog, so the loader's later result has nothing left
			// to reopen.
			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			}
			default:
				// Dialog ids not handled here go to the base class.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the track-info view. A missing title shows the no-title string; for each of
		// artist, album, year, Shoutcast and description, the heading, divider line and text are
		// shown together when the value is non-empty and all set GONE otherwise, so empty sections
		// take no space.
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The restore scroll is posted so it runs after the dialog's content has
						// been laid out, when there is content height to scroll within.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Preparing the getting-info dialog is what starts the fetch. Live streams are read
			// with MetadataLoader unless their url is the last one that failed; other items are
			// read from the asset file or through the cached-track task.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.streamType.isLive()) {
					// Example: the first request for url A returns nothing, so lastBadUrl becomes
					// A; a second request for A skips the network and shows empty stream info at
					// once.
					if (isNewBadUrl(item.url)) {
						pendingTrackItem = item;
						MetadataLoader metadataTask = new MetadataLoader(
								new MetadataLoader.MetadataListener() {
									@Override
									public void onTrackLoaded(LoadedTrack track) {
										// A null or empty result records the url as bad before the
										// info is shown.
										if (track == null || track == LoadedTrack.empty()) {
											lastBadUrl = item.url;
										}
										showTrackInfo(item, track);
									}
								});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					// Callback for non-live items. The fields are cleared at once, and the dialog
					// swap is posted to the handler, which was created on the main thread, so the
					// view changes run there.
					pendingTrackItem = item;
					ResultCallback listener = new ResultCallback() {
						@Override
						public void onResult(final TrackMetadata metadata) {
							final String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year;
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
										// An empty or missing metadata title falls back to the
										// playlist item's own title; the Shoutcast section is left
										// empty for non-live items.
										trackInfoTitle = title != null && title.length() > 0 ?
												title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_ID_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset files are opened relative to the playlist folder when one is set:
					// folder "audio" and url "a.mp3" give "audio/a.mp3", while a null or empty
					// folder gives just "a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.url;
							String assetFolder = this.playlist.folder;
							String localPath = assetFolder != null && !"".equals(assetFolder) ?
									assetFolder + "/" + fileName :
									fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_ID_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Items that are not assets are read by url through the cached-track task.
						CachedTrackInfoTask cachedTask = new CachedTrackInfoTask(listener);
						trackInfoTask = cachedTask;
						cachedTask.execute(new String[]{item.url});
					}
				}
			} else {
				// Without an item there is nothing to load; the progress dialog is removed on the
				// handler and the case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.logEvent("Podcast", "Show Track Info",
						"Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and starts the current index, or 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24237");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist it moves to the previous track itself;
				// otherwise only the local current index moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Same split as previous: the service advances when it holds this playlist;
				// otherwise the local playlist advances as a manual step.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode. Without a playlist the mode is taken as
				// OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onEpisodeSelected(int position) {
		// Negative positions are ignored. The playlist goes through the manager's static slot so
		// the episode screen sees the same instance, and the launch is handed to
		// AdManager.startDeferred instead of startActivity.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast24237_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast24237_PlaylistManager.setPlaylist(playlist);

			AdManager.startDeferred(this, new DeferredIntent(this, intent));
		}
	}

	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id as the action code and the list position as its item id;
		// onContextItemSelected reads both back. Without a cache service only the share entry is
		// added.
		boolean isCurrent = true;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				// Remote items not yet downloaded get download, cancel, stream and
				// playback-control entries depending on their cache state.
				if (item != null && item.isRemoteFile() && !item.isLocalFile() &&
						!audioCacheService.isDownloaded(item.url)) {
					if (showDownloadOptions) {
						CacheItem.CacheState cacheState;
						// Downloading is offered unless the item is queued, downloading,
						// downloaded or playing; "download and play" is also hidden while the item
						// streams.
						boolean canDownload = audioCacheService != null &&
								(cacheState = audioCacheService.getStatus(item.url)) != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = audioCacheService != null &&
							audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null &&
							(streamState = audioCacheService.getStatus(item.url)) != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// The row counts as current only when the service holds this playlist and this
					// position is its current one.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) ||
							!playlist.isCurrent(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, and rewind when the player is past
					// position 0; for other rows, rewind appears when the cache holds saved
					// progress above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local, asset and downloaded items use the playlist's recorded player state.
					// Play is offered unless this row is current and already playing, pause while
					// playing or preparing, and stop unless stopped.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) ||
							!playlist.isCurrent(position)) {
						isCurrent = false;
					}
					AudioService.PlayerState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlayerState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlayerState.Playing ||
								state == AudioService.PlayerState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// A downloaded copy can be deleted.
					if (item != null && audioCacheService.isDownloaded(item.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added whether or not the cache service is bound.
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		boolean result;
		// The item id carries the list position; -1 means the entry was not one of these and the
		// base class handles it.
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				// Ringtone, notification and alarm share one path: with write-settings permission
				// the storage check runs next, otherwise the system settings screen is requested
				// first.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStorageThenSave(1, position);
						} else {
							requestSettingsPermission(1, position);
						}
					}
					break;
				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStorageThenSave(2, position);
						} else {
							requestSettingsPermission(2, position);
						}
					}
					break;
				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStorageThenSave(3, position);
						} else {
							requestSettingsPermission(3, position);
						}
					}
					break;
				// The item is described as in the toolbar share, then sent as plain text.
				case 4: // Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String description = describeItem(item);
								String text = description.length() == 0 ?
										getString(R.string.listening_to,
												ContentCatalog.getName(this, sectionIndex)) :
										description;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Storing the item and showing the progress dialog is enough; onPrepareDialog
				// starts the load.
				case 6: // Show track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.streamType.isLive();
							pendingTrackItem = item;
							showDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
					break;
				// Uses the bound cache service directly, or else starts it with a download intent.
				// With autoplay set, the DOWNLOADED or ALREADY_IN_CACHE broadcast later starts
				// playback in AudioCacheServiceReceiver.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isRemoteFile() && !item.streamType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, true);
							} else {
								Intent downloadIntent = new Intent(
										"cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI",
										item.url);
								downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY",
										true);
								startService(downloadIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24237");
						}
					}
					break;
				// Same as download-and-play but with autoplay off, so the file is only stored.
				case 12: // Download
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isRemoteFile() && !item.streamType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, false);
							} else {
								Intent downloadIntent = new Intent(
										"cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI",
										item.url);
								downloadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;
				// Stream and play both go through playTrack, which resumes from any progress the
				// cache recorded.
				case 14: // Stream
					playTrack(position);
					Analytics.logEvent("Podcast", "Play", "Podcast24237");
					break;
				case 15: // Play
					playTrack(position);
					Analytics.logEvent("Podcast", "Play", "Podcast24237");
					break;
				// Pause and stop act only on the row the service is playing now.
				case 16: // Pause
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
						audioService.playerType = 2;
						audioService.setReloadRequired(true);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
						audioService.playerType = 2;
						audioService.setReloadRequired(true);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				case 18: // Rewind
					if (audioService != null && playlist != null) {
						boolean refresh;
						// On the playing row the player seeks to 0 and the saved progress is
						// cleared; on other rows only the saved progress is cleared. The list
						// redraws only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setReloadRequired(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						} else {
							refresh = false;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete download
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Deletes through the bound service, or else starts the cache service
							// with a delete intent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							} else {
								Intent deleteIntent = new Intent(
										"cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI",
										item.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// Group ids not handled here go to the base class, which decides the result.
					return super.onContextItemSelected(menuItem);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void requestSettingsPermission(int requestCode, int itemId) {
		// The request is stored before the dialog so it survives the trip to the settings screen.
		// OK opens that screen with request code 50, handled in onActivityResult; cancel, other
		// buttons and back-out clear it.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void ensureStorageThenSave(int requestCode, int itemId) {
		// Stores the request first because both permission routes finish asynchronously. Without
		// storage permission, a rationale dialog or a direct request follows, using requestCode 1
		// to 3 so onRequestPermissionsResult can map it back; with the permission, the ringtone is
		// set at once and the pending request cleared.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is read when OK is tapped, so
										// the result comes back under the same code.
										ActivityCompat.requestPermissions(
												Podcast24237.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 map to ringtone, notification and alarm and use the stored list position.
		// The pending request is cleared afterwards whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A loader finishing after destruction would otherwise touch dialogs of a dead activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Builds the "listening to" line. Worked example: title "T", album "A", no artist, a date D
	 * gives "T (A, formatted D) " followed by the url. With no title only the url is used, and
	 * with no url an empty string; either way the result goes into listening_to.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = itemTitle + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + formatYear(year);
					} else if (hasArtist) {
						details += artist;
						if (hasYear)
							details += ", " + formatYear(year);
					} else if (hasYear) {
						details += formatYear(year);
					}
					itemTitle = details + ")";
				}
				text = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.url;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	private String formatYear(String year) {
		// The date string is parsed by DateParser and shown as a date with an abbreviated month.
		return DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	/**
	 * Sets the local current index first, then takes the item from the adapter at that position.
	 * Nothing is sent unless both the item and the service exist. Binds afterwards if not yet
	 * bound, using the same play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		} else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setReloadRequired(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(item.url);
				// Saved progress of 0 or more is passed as SEEK_TO, so playback resumes where it
				// stopped; a negative value sends no seek.
				if (seekPosition >= 0) {
					intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// The title view is looked up again by the next setStatusText.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// When no row is fully visible the position is -1 and 0 is stored instead. commit
			// writes synchronously before the screen pauses.
			int firstVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1)
				firstVisibleItemPosition = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
		// The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		Intent loadIntent = new Intent(
				"cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.LOAD",
				null, this, Podcast24237_PlaylistManager.class);
		loadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME",
				"Podcast24237_playlist.json");
		loadIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	private void fillTrackInfo(AudioItem item, LoadedTrack track) {
		// With stream metadata, the title gets two line breaks and the metadata text appended, and
		// the Shoutcast section lists online state, current and total listeners, peak, maximum and
		// bitrate, one per line. Otherwise only the title is set. Artist, album and year are
		// always emptied here.
		if (track != null && track != LoadedTrack.empty()) {
			String newline = System.getProperty("line.separator");
			if (track.getMetadataText().length() > 0) {
				trackInfoTitle = item.title + newline + newline + track.getMetadataText();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(track.online != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(track.currentListeners),
							Integer.valueOf(track.totalListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(track.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(track.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(track.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final LoadedTrack track) {
		// Clears the loader and pending item before posting, so a cancel arriving in between finds
		// nothing to cancel. The posted runnable swaps the progress dialog for the info dialog on
		// the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					fillTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					// A url that was just stored as bad is no longer "new", so a failed load logs
					// "Invalid 7.html" and a good one "Valid 7.html".
					if (isNewBadUrl(item.url)) {
						Analytics.logEvent("Podcast", "Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.logEvent("Podcast", "Show Track Info",
								"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the shared preferences file. One toast is reused, so quick taps replace its text instead of
	 * queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSharedPreferences(
				"cloud.lornevia.quranghassanshorbajy.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	private boolean isCachedFileOnDisk(String uri) {
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// cache's path for it.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	private boolean isNewBadUrl(String url) {
		// A null url is never new; while lastBadUrl is null every non-null url is.
		return url != null && !url.equals(lastBadUrl);
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// The current index is carried over only when the service's playlist does not match ours
		// but is the same as the new playlist. The playing item is found by item first, then by
		// address. An unrelated playlist in the service makes this return without handing the
		// new playlist over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkDefaults();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the index of the item that is playing now, by item or by address
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index is -1, or points at an item other than the one
					// playing; the playing item X is then looked up in the new playlist by item
					// and then by url, so if X sits at 4 the new playlist's current index becomes
					// 4.
					if (index == -1 ||
							!AudioItem.isSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's player state, so the rows show playing
				// or paused right after a reload.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both when the service had no playlist and after syncing, so the service
			// holds the new instance from here on.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String text) {
		// The text is kept for onSaveInstanceState even if the view is not found.
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and cached.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setAsRingtone(int index, int type) {
		// Needs mounted external storage, a playlist, a valid index and a non-live item. Live
		// streams and missing storage each get a toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.streamType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager =
								(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// Only a device that reports PHONE_TYPE_NONE counts as having no phone; a
						// null telephony manager counts as having one. Without a phone,
						// notification and alarm sounds can still be set but not the ringtone.
						boolean hasPhone = !(telephonyManager != null &&
								telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The item, its folder and the sound type go to SetRingtoneService,
							// which reports back through the RINGTONE_SET or ERROR broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("cloud.lornevia.quranghassanshorbajy.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("cloud.lornevia.quranghassanshorbajy.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("cloud.lornevia.quranghassanshorbajy.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types above have names; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast24237_PlaylistManager.class);
		// The expander carries the same settings as the fixed build in onCreate but no tracks. It
		// goes to the manager's static slot while the resource ids travel in the intent, and the
		// manager saves the result after expanding. The spinner stays until PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistPath = "Podcast24237/podcast_playlist_647573_409637_24237";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffle = getShuffleMode();
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.itemClassName = "cloud.lornevia.quranghassanshorbajy.Podcast24237_Episode";
		Podcast24237_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24237_track_files);
		expandIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24237_track_titles);
		expandIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24237_track_descriptions);
		expandIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24237_track_types);
		expandIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME",
				"Podcast24237_playlist.json");
		expandIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Order of preference: the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean isPlayingThisPlaylist() {
		// "Playing" here means the service holds an equal playlist, not that audio is running.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private void showRefreshProgress() {
		// Without a refresh item yet, the request is only recorded for onCreateOptionsMenu to
		// apply.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	private void savePlaylist() {
		// The playlist goes through the manager's static slot and is written to the same JSON file
		// that loadPlaylist reads.
		Intent saveIntent = new Intent(
				"cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.SAVE",
				null, this, Podcast24237_PlaylistManager.class);
		saveIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME",
				"Podcast24237_playlist.json");
		Podcast24237_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	private void bindAudioService() {
		// Binds only when neither bound nor binding, so repeated calls share one connection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void startStatusTask() {
		// A fresh task is made on each call, as an AsyncTask can run only once; onStop cancels the
		// one held in the field.
		statusTask = new CacheStatusTask();
		if (statusTask != null) {
			statusTask.execute();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"cloud.lornevia.quranghassanshorbajy.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"cloud.lornevia.quranghassanshorbajy.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced: true when a service exists and either
				// holds no playlist or holds one equal to the old list. Example: the service plays
				// the old copy of this list, so it is given the newly loaded copy below.
				boolean inPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in the field, so its shuffle mode carries
				// over; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast24237_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is saved again right away; the expanded path below relies
					// on the manager's save-after-expanding instead.
					savePlaylist();
					if (inPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy, because it was missing or too old, so the playlist is
				// built afresh.
				expandPlaylist();
			} else if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean inPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast24237_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (inPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Ends the spinner whether or not a playlist came back.
				hideRefreshProgress();
			} else if (!"cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) &&
					"cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only ERROR_EXPANDING ends the spinner; other error statuses are ignored. valueOf
				// throws if the status name is not a PlaylistStatus constant.
				String statusExtra = intent.getStringExtra(
						"cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any cache status change redraws all rows.
			if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Autoplay happens only for a url in this playlist and only when the download
				// asked for it. The play intent goes straight to AudioService, and
				// bindAudioService makes sure this screen connects to it.
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = playlist != null ? playlist.indexOfUrl(fromUri) : -1;
					if (index != -1 &&
							intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setReloadRequired(true);
						}

						Intent playIntent = new Intent("cloud.lornevia.quranghassanshorbajy.audio.action.PLAY",
								null, Podcast24237.this, AudioService.class);
						playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", index);
						playIntent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						bindAudioService();
					}
				}
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion is reported only for this playlist's items.
				String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null &&
						playlist.indexOfUrl(fromUri) != -1) {
					Toast.makeText(Podcast24237.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the cache file this screen requested counts; its arrival reruns the status
				// check and redraws the rows.
				String fileName = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast24237_cache.dat")) {
					startStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED".equals(action) &&
					"cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR".equals(action)) {
				// A cancelled download shows nothing; errors show the service's message when it
				// has one.
				String errorMessage = intent.getStringExtra(
						"cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24237.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (isPlayingThisPlaylist()) {
				if ("cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.STATE");
					intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 0);
					// A state change redraws the rows so they show the new player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// The position arrives in SEEK_POSITION and drives both the bar and the
						// time text.
						int currentPosition = intent.getIntExtra(
								"cloud.lornevia.quranghassanshorbajy.extra.SEEK_POSITION", 0);
						progressBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.formatTime(currentPosition));
					}
				} else if ("cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Nothing to update
				} else if (!"cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED".equals(action) &&
						"cloud.lornevia.quranghassanshorbajy.broadcast.ERROR".equals(action)) {
					// Player errors replace the title text with the message.
					String errorMessage = intent.getStringExtra(
							"cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cached state of the playlist's items in line with the player
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The task takes no arguments; it reads the activity's fields when it runs.
		 */
		public CacheStatusTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean needAdapterRefresh;
			// Runs off the main thread. It clears the downloaded flag when the file is gone or
			// storage is unreadable, and resumes queued downloads when storage is writable. It
			// resets PLAYING or STREAMING to STOPPED on rows that are not current, and marks the
			// current row from the service state. The playlist is taken once, as a broadcast may
			// replace the field meanwhile.
			final Playlist playlist = Podcast24237.this.playlist;
			// Needs the playlist and the cache service; without the audio service only the
			// missing-file check runs.
			if (playlist != null && audioCacheService != null) {
				boolean storageReadable = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isStorageAvailable();
				if (audioService != null) {
					boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.none() stands as the
					// current item, so no row matches it.
					AudioItem currentItem = inPlaylist ?
							audioService.getCurrentItem() :
							AudioItem.none();
					int itemCount = playlist.size();
					needAdapterRefresh = false;
					// The loop also stops early once the task is cancelled.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.contains(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								// The file may have been removed from storage
								if (cacheItem.complete &&
										!(storageReadable && isCachedFileOnDisk(key))) {
									audioCacheService.setComplete(key, false);
									needAdapterRefresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.status;
								// Queued downloads resume only when storage is writable and the
								// item is a remote, non-live file.
								if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemoteFile() && !item.streamType.isLive()) {
										audioCacheService.startDownload(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!inPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									needAdapterRefresh = true;
								}
							}
							// The current row takes STREAMING, PLAYING or PAUSED from the service;
							// a stopped player leaves it unchanged.
							if (inPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										needAdapterRefresh = true;
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										needAdapterRefresh = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									needAdapterRefresh = true;
								}
							}
						}
					}
				} else {
					int itemCount = playlist.size();
					needAdapterRefresh = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (audioCacheService.contains(key) &&
									audioCacheService.getItem(key).complete &&
									!(storageReadable && isCachedFileOnDisk(key))) {
								audioCacheService.setComplete(key, false);
								needAdapterRefresh = true;
							}
						}
					}
				}
			} else {
				needAdapterRefresh = false;
			}
			return needAdapterRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean forceUpdate) {
			// Rows redraw only when the task ran to the end, changed something and the list still
			// exists.
			if (!isCancelled() && forceUpdate && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
