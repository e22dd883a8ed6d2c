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
import android.content.SharedPreferences.Editor;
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

import cloud.lornevia.quranghassanshorbajy.CacheItem.CacheState;
import cloud.lornevia.quranghassanshorbajy.Playlist.RepeatMode;
import cloud.lornevia.quranghassanshorbajy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Podcast track list screen. While started it binds to AudioService for playback and to
 * AudioCacheService for downloads, and it listens to their broadcasts. It keeps its own Playlist
 * and hands it to the player when playback starts. It loads, expands and saves the playlist
 * through Podcast24236_PlaylistManager. Bindings and receivers are set up in onStart and released
 * in onStop.
 */
public class Podcast24236 extends AndromoActivity
	implements
	    View.OnClickListener,
        PodcastAdapter.EpisodeClickListener,
        PodcastAdapter.ContextMenuListener {

	// Permission request codes, also used as the context menu groups for setting sounds.
	private static final int REQUEST_WRITE_FILE_FOR_RINGTONE = 1;
	/**
	 * Values 1 to 3 are also the requestCode for requestPermissions, so onRequestPermissionsResult
	 * maps them back to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_FILE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_FILE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups.
	private static final int MENU_GROUP_PLAY_RINGTONE = 1;
	/**
	 * Group ids choose the action in onContextItemSelected. The item id holds the track position,
	 * so one group serves every row.
	 */
	private static final int MENU_GROUP_PLAY_NOTIFICATION = 2;
	private static final int MENU_GROUP_PLAY_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SEEK_TO_TRACK_START = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Dialog ids.
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing DIALOG_WAITING is what starts a track info load, in onPrepareDialog.
	 */
	static final int DIALOG_WAITING = 3;

	// Player type handed to the audio service.
	private static final int PLAYER_TYPE_GLOBAL = 2;

	/**
	 * Static and shared by every instance. While false, the context menu never offers the Download
	 * or Download-and-play items.
	 */
	private static boolean showDownloadOptions = false;
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * audioBindStarted is set when bindService is called, and audioBound when the connection
	 * arrives. Checking both avoids a second bind while one is pending, and onStop clears both
	 * after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindStarted = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private boolean cacheBindStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The ringtone, notification and alarm context actions act only while their flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = false;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int toolbarSwatch;
	private boolean retainingInstance;

	private String statusText;

	int sectionIndex = -1;
	/**
	 * These hold the sound type and track waiting on a permission or the write-settings screen; -1
	 * in both means nothing is pending. Every path that ends a request resets them as a pair.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayMode playbackMode = PlayMode.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private CacheSnapshot cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * refreshPending means the refresh menu item should exist. progressPending means a spinner was
	 * requested before that item existed. Both are saved across recreation.
	 */
	private boolean progressPending;
	private boolean refreshPending;

	boolean showingTrackInfo = false;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoLoader;
	volatile String lastBadUrl;

	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceReference. The null check below covers an
			// empty reference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			if ( playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// There are three cases. A service with no tracks receives this playlist. A
				// service already on a matching playlist is kept, and its instance replaces ours
				// in the field and in the adapter. A service on any other playlist is left alone.
				if ( servicePlaylist == null || servicePlaylist.size() == 0) {
				    // Set the playlist into the audio service.
                    audioService.setPlaylist( playlist);
                    audioService.playerType = PLAYER_TYPE_GLOBAL;
                    audioService.setReloadRequired( true);
				}
				else if( playlist.isSameAs( servicePlaylist)) {
                    // Take over the audio service's playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_GLOBAL;
                    audioService.setReloadRequired( true);
				    
					// Replace the playlist in the adapter.
                    PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                    if ( adapter != null) adapter.setPlaylist( servicePlaylist);
				}

				// Synchronize the cache states with the playlist.
				cacheSyncTask = new CacheSyncTask();
				// This runs on each connection. With only the cache service bound it fixes
				// complete flags; with both services bound it also fixes play states.
				if ( cacheSyncTask != null) cacheSyncTask.execute();
				
				// Auto-play waits for the service. The flag is cleared so a later reconnect does
				// not restart the first track.
				if ( autoPlayPending) {
				    playTrackAt( 0);
                    autoPlayPending = false;
                }
			}
			
			// Rebuilds the menu so that 'Go to current track' reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			// Request the CacheItems data from the audioCacheService.
			audioCacheService.requestFile("Podcast24236_cache.dat");
			
			// The cache file requested above is reported by a LOADED broadcast naming it, which
			// triggers a second sync. If the service plays this playlist, it is marked for reload.
			if ( audioService != null) {
				if ( playlist != null && playlist.isSameAs( audioService.getPlaylist()))
					audioService.setReloadRequired( true);
			}

			// Replace the cacheService in the adapter.
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			// The adapter may have been created in refreshList before this service was bound, with
			// no cache service.
			if ( adapter != null) adapter.setCache( audioCacheService);

			// Synchronize the cache states with the playlist.
			cacheSyncTask = new CacheSyncTask();
			if ( cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the snapshot here and in the adapter keeps rows from showing cache data
			// from a service that is gone.
			cacheSource = null;

			// Refresh the adapter, if any.
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if ( adapter != null) adapter.setCache( null);
		}
	};

	// Toggles the visibility of the 'current time' label.
	private Blinker blinkTimer = new Blinker( new Runnable() {

		@Override
		public void run() {
			if ( currentTimeView != null) {
				// Applies the flag and then flips it, so successive runs alternate between visible
				// and invisible.
				if ( blinkVisible)
					currentTimeView.setVisibility( View.VISIBLE);
				else
					currentTimeView.setVisibility( View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the 'current time' label while the track is playing.
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if ( audioService != null) {
				if ( seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position, and the label then shows
					// 0:00.
					if ( position != -1) {
						seekBar.setProgress( position);
						setCurrentTimeText( TimeFormat.formatTime( position));
					}
					else {
						seekBar.setProgress( position);
						setCurrentTimeText( "0:00");
					}
					// Reposts itself every 1000 ms only while playing. Once playback pauses or
					// stops, the loop ends and must be started again.
					if ( audioService.isPlaying())
						seekBar.postDelayed( seekBarUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		setToolbarTitle( R.string.Podcast24236_activity_title);

		// Set up the track list.
		recyclerView = (RecyclerView)findViewById( R.id.recycler);
		recyclerView.setHasFixedSize( true);
		layoutManager = new LinearLayoutManager( this);
		recyclerView.setLayoutManager( layoutManager);
		// -1 marks the section index as not looked up yet.
		if ( sectionIndex == -1)
			sectionIndex = ContentCatalog.getSectionIndex( this);

		// Restore the saved state.
		boolean restoringTrackInfo;
		if ( savedInstanceState != null) {
			// restoringTrackInfo is true when a track info load was in flight or the dialog was
			// open. The playlist load below then uses a zero age limit.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString( "LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString( "StatusText");
			if ( statusText != null) setStatusText( statusText);
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean( "NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// A new load starts below only when the manager has no playlist pending. Otherwise the
		// playlist is taken from the manager's broadcasts.
		autoPlayPending = false;

		// Load the playlist, or build it from the resources.
		if ( !Podcast24236_PlaylistManager.isLoadingOrExpanding( this)) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast24236_track_types, R.array.Podcast24236_track_files);
			if ( playlistExpandable) {
				refreshPending = true;
				// The age limit is one day (86,400,000 ms) normally, and 0 while track info is
				// showing or being restored.
				startPlaylistLoad( !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
				// Uses the same path, type, modes and item class as expandPlaylist, so both routes
				// build the playlist the same way.
				expander.playlistPath = "Podcast24236/podcast_playlist_647573_409637_24236";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks( this,
						R.array.Podcast24236_track_files,
						R.array.Podcast24236_track_titles,
						R.array.Podcast24236_track_descriptions,
						R.array.Podcast24236_track_types);
				resourceExpander.type = Playlist.PlaylistType.MANUAL;
				resourceExpander.shuffle = getShuffleMode();
				resourceExpander.repeat = RepeatMode.OFF;
				resourceExpander.itemClassName = "cloud.lornevia.quranghassanshorbajy.Podcast24236_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start the flags come from the resources. After recreation they were
			// already restored from the bundle above.
			if ( savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast24236_track_types, R.array.Podcast24236_track_files);
			}
			// If the menu is not built yet, showRefreshProgress only records the request, and
			// onCreateOptionsMenu shows the spinner later.
			if ( Podcast24236_PlaylistManager.isExpanding( this))
				showRefreshProgress();
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC);
		AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Release references to some objects.
		if ( trackInfoLoader != null) {
			// Cancel track info loading when the activity is destroyed.
			trackInfoLoader.cancel( true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Load the play mode preference.
		this.playbackMode = PodcastPreferences.getPlayMode(this);

		// Connect to the AudioService.
		bindAudioServiceIfNeeded();

		// Connect to the AudioCacheService.
		if ( !cacheBound && !cacheBindStarted) {
			// Marked before bindService, so a second onStart before the connection arrives does
			// not bind twice.
			cacheBindStarted = true;
			Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver to receive AudioCacheService notifications.
		if ( cacheReceiver == null) {
			// Receivers exist only from onStart to onStop, so broadcasts sent while stopped are
			// missed. The sync run on each service connection brings cache states back in line.
			IntentFilter filter = new IntentFilter( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if ( cacheReceiver != null) registerReceiver( cacheReceiver, filter);
		}

		// Register a broadcast receiver to receive AudioService notifications.
		if ( audioReceiver == null) {
			IntentFilter filter = new IntentFilter( "cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null) registerReceiver( audioReceiver, filter);
		}

		// Register a broadcast receiver to receive SetRingtoneService notifications.
		if ( ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter( "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.RINGTONE_SET");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null) registerReceiver( ringtoneReceiver, filter);
		}

		// Register a broadcast receiver to receive Podcast24236_PlaylistManager notifications.
		if ( playlistReceiver == null) {
			IntentFilter filter = new IntentFilter( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null) registerReceiver( playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist.
		if ( playlistExpandable) {
			// Skipped while the manager is already saving or expanding; expanding saves on its
			// own.
			if ( !Podcast24236_PlaylistManager.isSavingOrExpanding( this))
				savePlaylist();
		}

		// Stop the cache sync task.
		if ( cacheSyncTask != null) {
			// Its loop checks isCancelled before each track, so it stops at the next one and
			// onPostExecute does not refresh.
			cacheSyncTask.cancel( true);
			cacheSyncTask = null;
		}

		// Leave the audio service running.
		if ( audioBound || audioBindStarted) {
			// Playback commands are sent with startService, so unbinding leaves playback running.
			// Both flags are reset so the next onStart binds again.
			unbindService( audioConnection);
			audioBound = false;
			audioBindStarted = false;
		}

		// Replace the cacheSnapshot in the adapter with a null source.
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		if ( adapter != null) adapter.setCache( null);

		// Leave the audioCacheService running. Disconnect from it.
		if ( cacheBound || cacheBindStarted) {
			unbindService( cacheConnection);
			cacheBound = false;
			cacheBindStarted = false;
		}

		// Unregister broadcast receivers.
		if ( cacheReceiver != null) {
			unregisterReceiver( cacheReceiver);
			cacheReceiver = null;
		}
		if ( audioReceiver != null) {
			unregisterReceiver( audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null) {
			unregisterReceiver( ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null) {
			unregisterReceiver( playlistReceiver);
			playlistReceiver = null;
		}

		// Release references to objects.
		trackTitleView = null;
		seekBar = null;
		// This also clears progressPending, so a spinner requested while stopped is not replayed
		// after restart.
		hideRefreshProgress();
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound, asking for storage permission first
	 * if needed. type is one of the REQUEST_WRITE_FILE_FOR_* codes and also serves as the
	 * permission request code. onRequestPermissionsResult can then finish the job using
	 * pendingTrackIndex.
	 */
	private void startSaveWithPermission(int type, int trackIndex) {
		
		// Save request parameters.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		// Check for the storage permission.
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
		    this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    	
		    // Shall we show an explanation?
		    if ( ActivityCompat.shouldShowRequestPermissionRationale(
		    		this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    	showPermissionDialog(
		    		getString( R.string.file_save_permission_request),
		    		new DialogInterface.OnClickListener() {

		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				// Any outcome other than the positive button clears the pending
		    				// request.
		    				switch( which) {
		    					case DialogInterface.BUTTON_NEGATIVE: {
		    						pendingPermissionType = -1;
		    						pendingTrackIndex = -1;
		    						break;
		    					}
		    					case DialogInterface.BUTTON_POSITIVE: {
		    						// The stored type is the request code, and the answer arrives
		    						// in onRequestPermissionsResult.
		    						ActivityCompat.requestPermissions(
		    							Podcast24236.this,
		    							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    							pendingPermissionType);
		    						break;
		    					}
		    					default: {
		    						pendingPermissionType = -1;
		    						pendingTrackIndex = -1;
		    						break;
		    					}
		    				}
		    			}

		    		}, new DialogInterface.OnCancelListener() {

		    			@Override
		    			public void onCancel(DialogInterface dialog) {
		    				pendingPermissionType = -1;
		    				pendingTrackIndex = -1;
		    			}

		    	});
		    }
		    else {

		    	// No explanation needed, we can request the 'write file' permission now.
		    	ActivityCompat.requestPermissions(
		    		this,
		    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		type);
		    }
		}
		else {
			
			// The permission is granted, so just save the file.
			switch( type) {
				case REQUEST_WRITE_FILE_FOR_RINGTONE : {
					setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_WRITE_FILE_FOR_NOTIFICATION : {
					setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_WRITE_FILE_FOR_ALARM : {
					setAsSound( trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				// Unknown types do nothing but still clear the pending request below.
				default:
					break;
			}
			
			// Forget the pending request.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void startPlaylistLoad(long maxAge) {

		// Start loading the expanded playlist.
		Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.LOAD", null,
			this, Podcast24236_PlaylistManager.class);
		// Same file name that savePlaylist and expandPlaylist pass to the manager.
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", "Podcast24236_playlist.json");
		// maxAge is in milliseconds. onCreate and onRestart pass one day, and onCreate passes 0
		// while track info is on screen.
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService( intent);
	}

	/**
	 * Fills the track info fields from a loader result and replaces the waiting dialog with the
	 * track info dialog. The loader fields are cleared first, so cancelling the waiting dialog
	 * meanwhile no longer cancels a finished loader. loaded may be null or LoadedTrack.empty(),
	 * and then only title and description are filled. Artist, album and year are always emptied,
	 * so onPrepareDialog hides those sections.
	 */
	void loadTrackInfo( final AudioItem item, final LoadedTrack loaded) {

		// Clear temporary dialog data.
		trackInfoLoader = null;
		pendingTrackItem = null;

		// Update the dialog data in the UI thread.
		if ( handler != null) {
			// UI work is posted to handler, which was created with the activity on the main
			// thread, so this method can be entered from a loader callback thread.
			handler.post( new Runnable() {

				@Override
				public void run() {

					// Remove the 'Please wait' dialog.
					removeDialog( DIALOG_WAITING);

					// Prepare the track title and other metadata for display.
					if ( loaded != null && loaded != LoadedTrack.empty()) {
						String nl = System.getProperty( "line.separator");
						// With metadata, the title is the track title, an empty line, then the
						// metadata. For example, "Ep 1" becomes "Ep 1", a blank line, then the
						// metadata text.
						if ( loaded.getMetadataText().length() > 0)
							trackInfoTitle = item.title + nl + nl + loaded.getMetadataText();
						else
							trackInfoTitle = item.title;

						// Shoutcast metadata.
						StringBuilder builder = new StringBuilder();
						// Any non-zero online value counts as online.
						builder.append( loaded.online != 0 ? getString( R.string.metadata_status_online) : getString( R.string.metadata_status_offline));
						builder.append( nl);
						builder.append( getString( R.string.metadata_current_listeners, Integer.valueOf( loaded.currentListeners), Integer.valueOf( loaded.totalListeners)));
						builder.append( nl);
						builder.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( loaded.peakListeners)));
						builder.append( nl);
						builder.append( getString( R.string.metadata_max_listeners, Integer.valueOf( loaded.maxListeners)));
						builder.append( nl);
						builder.append( getString( R.string.metadata_bitrate, Integer.valueOf( loaded.bitrate)));
						trackInfoShoutcast = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Clear the other metadata.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result opens the dialog at the top; only a restored dialog keeps its
					// scroll offset.
					trackInfoScrollY = 0;
	
					// Show the TrackInfo dialog.
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO);

					if ( isNewBadUrl( item.url))
						Analytics.logEvent( "Podcast", "Show Track Info", "Valid 7.html");
					else
						Analytics.logEvent( "Podcast", "Show Track Info", "Invalid 7.html");
				}

			});
		}
	}

	/** Clears the loader fields once a loader has reported, as loadTrackInfo does. */
	void finishOperation() {
		trackInfoLoader = null;
		pendingTrackItem = null;
	}

	/** A new result opens the track info dialog at the top, as in loadTrackInfo. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Nothing to enable or disable while the track info dialog opens. */
	void enableDisableViews() {
	}

	/**
	 * Returns a string description of the specified playlist item. Can be used for example for
	 * sharing the track's description with other apps, by passing it as the
	 * EXTRA_TEXT to ACTION_SEND.
	 * @param item is a track in the current playlist.
	 * @return a string description.
	 */
	private String describeTrack( AudioItem item) {

		// If there is a track title, describe the track using the title, artist, album and year.
		String trackListening = "";
		// With a title, the result is the title, optional details in parentheses, a space and the
		// url. For example, title "Ep 1" with album "Vol 2" and no artist gives "Ep 1 (Vol 2) "
		// followed by the url. Without a title, only the url is used.
		if ( item != null && item.title != null && item.title.length() > 0) {

			// Describe the track using the title, artist, album and year, if available.
			String artist = item.artist; // Can be null.
			String album = item.album; // Can be null.
			String year = item.date; // Can be null.
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			String title = item.title;
			if ( hasArtist || hasAlbum || hasYear) {
				title = title + " (";

				// Combinations: artist + album + year, artist + album, artist + year, artist.
				if ( hasArtist) {  
					title = title + artist;
					if ( hasAlbum) // Append the album name if it's available.
						title = title + ", " + album;
					// The date field is parsed and shown as an abbreviated date, not as a bare
					// year.
					if ( hasYear) // Append the year if it's available.
						title = title + ", " + DateUtils.formatDateTime( this, DateParser.parse( year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}

				// Combinations: album + year, album.
				else if ( hasAlbum) { // Fall back to the album if the artist is missing.
					title = title + album;
					if ( hasYear)
						title = title + ", " + DateUtils.formatDateTime( this, DateParser.parse( year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}

				// Combination: year.
				else if ( hasYear) {  // Fall back to the year if the artist and album are missing.
					title = title + DateUtils.formatDateTime( this, DateParser.parse( year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				title = title + ")";
			}
			
			// Append the url of the track.
			if ( title.length() > 0) trackListening = trackListening + title + " ";
			trackListening = trackListening + item.url;
		}
		else if ( item != null && item.url != null && item.url.length() > 0)
			trackListening = item.url;
		
		return getString( R.string.listening_to, trackListening);
	}
	
	/**
	 * Applies the mode to the service and the playlist, persists it, and shows message as a toast
	 * when it is not empty.
	 */
	private void setRepeatMode( RepeatMode mode, String message) {
		
		// Set the repeat mode in the playlist and the audio service.
    	if ( audioService != null) audioService.setRepeatMode( mode);
        if ( playlist != null) playlist.repeatMode = mode;
		
        // Save the repeat mode in the preferences.
		SharedPreferences prefs = getSharedPreferences( "cloud.lornevia.quranghassanshorbajy.SoundBoardActivity", Context.MODE_PRIVATE);
		// Stored in the preferences file named after SoundBoardActivity, not in this activity's
		// own preferences, under REPEAT_MODE as the enum name.
		if ( prefs != null) {
			Editor editor = prefs.edit();
			if ( editor != null) {
				editor.putString( "REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
    	// Show the message, if any.
    	if ( message != null && message.length() > 0) {
    		if ( message != null && message.length() > 0) {
    			// One toast is reused, so quick repeated taps replace its text instead of queueing
    			// new toasts.
    			if ( toast == null)
    				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
    			if ( toast != null) {
    				toast.setText( message);
    				toast.show();
    			}
            }
    	}
	}

	/**
	 * True for any non-null url other than lastBadUrl. A null url is never new.
	 */
	private boolean isNewBadUrl( String url) {
		boolean rc = false;
		if ( url != null && !url.equals( lastBadUrl)) rc = true;
		return rc;
	}

	/**
	 * Needs a bound cache service and a non-empty url, and the file must exist at the path the
	 * service reports.
	 */
	private boolean isFileCached( String url) {
		return audioCacheService != null && url != null && url.length() > 0
			&& new File( audioCacheService.getFilePath( url)).exists();
	}

	private void setCurrentTimeText( String text) {
		if ( currentTimeView == null) currentTimeView = (TextView)findViewById( R.id.time_current);
		if ( currentTimeView != null) currentTimeView.setText( text);
	}

	private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder( this).setMessage( message).setPositiveButton( android.R.string.ok, clickListener).setNegativeButton( android.R.string.cancel, clickListener).setOnCancelListener( cancelListener).create().show();
	}

	/**
	 * Explains, then opens the system page for modifying settings for this package. The pending
	 * type and track are stored first because the answer comes back later, in onActivityResult.
	 */
	private void showWriteSettingsDialog( int type, int trackIndex) {

		// Save request parameters.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString( R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch( which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData( Uri.parse( "package:cloud.lornevia.quranghassanshorbajy"));
							startActivityForResult( intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						default: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}

			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private boolean hasWriteSettingsPermission() {
		// Settings.System.canWrite exists from API 23. Older versions have no runtime check for it
		// and count as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this) : true;
	}

	/**
	 * Hands the track to SetRingtoneService after checks in this order: external storage mounted,
	 * playlist present, valid index, not a live stream, and for ringtones a device with telephony.
	 * Each failed check shows its own toast.
	 */
	private void setAsSound( int trackIndex, int type) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
			if ( playlist != null) {
				AudioItem item;
				if ( playlist.isValidIndex( trackIndex))
					item = playlist.getItem( trackIndex);
				else
					item = null;
				if ( item != null) {
					if ( item.streamType.isLive()) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type)), Toast.LENGTH_LONG).show();
					}
					else {

						// A ringtone can't be set on a device without telephony.
						TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
						// blocks ringtones; notification and alarm sounds are still allowed.
						boolean noPhone = telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if ( noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent( this, SetRingtoneService.class);
							intent.putExtra( "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra( "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra( "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.RINGTONE_TYPE", type);
							startService( intent);
						}
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for anything else. The
	 * REQUEST_WRITE_FILE_FOR_* codes must not be passed here.
	 */
	private String getSoundTypeName( int type) {
		String name;
		switch( type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type);
		}
		return name;
	}

	private void bindAudioServiceIfNeeded() {
		// Same guard as the cache binding: audioBindStarted stops a second bind while the first
		// connection is pending.
		if ( !audioBound && !audioBindStarted) {
			audioBindStarted = true;
			Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.audio.action.START", null, this, AudioService.class);
			intent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", PLAYER_TYPE_GLOBAL);
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Reconciles cache entries with the playlist and the player off the UI thread. It takes the
	 * playlist once at its start, and while running reads audioService and audioCacheService from
	 * the activity. It returns true only when some cache entry was changed, so the list is redrawn
	 * only then.
	 */
	private class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		public CacheSyncTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			
			// Check if there is a cache service and a playlist.
			final Playlist playlist = Podcast24236.this.playlist;
			boolean changed = false;
			if ( playlist != null && audioCacheService != null) {
				boolean storageReadable = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isStorageAvailable();

				// If we have an audioService, monitor the current track for state changes.
				if ( audioService != null) {
					boolean matches = playlist.isSameAs( audioService.getPlaylist());
					// When the service plays another playlist, the none item stands in as current,
					// so no track here counts as current.
					AudioItem current = matches ? audioService.getCurrentItem() : AudioItem.none();
					int size = playlist.size();

					// Iterate over all tracks in the playlist.
					for( int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem( index);
						if ( item == null) continue;
						String url = item.url;
						boolean isCurrentTrack = item.isSameAs( current);

						// If there is an entry for the url in the cache, adjust
						// the file's complete and status attributes.
						if ( audioCacheService.contains( url)) {

							// Check if the track complete attribute matches the file's existence.
							CacheItem cacheItem = audioCacheService.getItem( url);
							// A complete flag survives only when storage is readable and the file
							// still exists. With storage unreadable, every complete entry is reset,
							// even when its file is present.
							if ( cacheItem.complete && !(storageReadable && isFileCached( url))) {
								audioCacheService.setComplete( url, false);
								changed = true;
							}

							// If storage is writable, launch a download for queued tracks.
							CacheState status = cacheItem.status;
							// Live streams and items that cannot be downloaded stay queued. A
							// queued entry also skips the stale-state check below.
							if ( storageWritable && status == CacheState.QUEUED) {
								if ( item.isRemoteFile() && !item.streamType.isLive())
									audioCacheService.startDownload( item.url, false, false);
							}

							// Otherwise, if stale playing/streaming state is present, fix it.
							else if ( status == CacheState.PLAYING || status == CacheState.STREAMING) {
								// PLAYING or STREAMING is stale for every track except the
								// service's current track on this playlist.
								if ( !matches || !isCurrentTrack) {

									// Change the state to STOPPED if this track is no longer active.
									audioCacheService.setStatus( url, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Check the playing state of the current track.
						if ( matches && isCurrentTrack) {
							if ( audioService.isPlaying()) {
								if ( audioService.isStreaming()) {
									audioCacheService.setStatus( url, CacheState.STREAMING);
									changed = true;
								}
								else {
									audioCacheService.setStatus( url, CacheState.PLAYING);
									changed = true;
								}
							}
							else if ( audioService.isPaused()) {
								audioCacheService.setStatus( url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}

				// Without an audioService, just check if the 'complete file flag'
				// matches the file's existence.
				else {
					// Without a player, only the complete flags are checked and play states are
					// left alone.
					int size = playlist.size();

					// Iterate over all tracks in the playlist.
					for( int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem( index);
						if ( item == null) continue;
						String url = item.url;

						// Check if the track complete attribute matches the file's existence.
						if ( audioCacheService.contains( url) && audioCacheService.getItem( url).complete
								&& !(storageReadable && isFileCached( url))) {
							audioCacheService.setComplete( url, false);
							changed = true;
						}
					}
				}
			}
			
			// Return the 'anything changed flag'.
			return new Boolean( changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute( Boolean result) {
			// Skipped after cancellation and when nothing changed, so the whole list is not
			// redrawn for nothing.
			if ( !isCancelled() && result && recyclerView != null) {
				
				// Refresh the playlist view if the 'cached file status' has changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts while the activity is started. STATUS_CHANGE always
	 * redraws the list, while cached, downloaded and deleted notices act only for urls in this
	 * playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	      @Override
	      public void onReceive( Context context, Intent intent) {
	          String action = intent.getAction();
	          if ( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE".equals( action)) {
	        	  
	        	  // Update the view.
	  			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	  			if ( adapter != null) adapter.notifyDataSetChanged();
	          }
	          
	          else if ( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action) ||
	        	  "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED".equals( action)) {
	        	  
	  			// Check if the track is part of the current playlist.
	        	  String url = intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
	        	  if ( url != null && url.length() > 0) {
	      			int position = playlist != null ? playlist.indexOfUrl( url) : -1;
	      			if ( position != -1) {
	      				
	      				// Perform auto-play if the extra value is set.
	      				boolean autoPlay = intent.getBooleanExtra( "cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
	      				// AUTOPLAY is the flag the download-and-play menu path sets when it has to
	      				// reach the cache service by intent.
	      				if ( autoPlay) {
	          				
	      					// Hand the playlist to the audio service.
	      					if ( audioService != null) {
								// The playlist goes to the service before PLAY, so TRACK_INDEX is
								// read against this playlist's order.
								audioService.setPlaylist( playlist);
								audioService.playerType = PLAYER_TYPE_GLOBAL;
								audioService.setReloadRequired( true);
							}

	      					// Start playing this track now.
	      					Intent playIntent = new Intent( "cloud.lornevia.quranghassanshorbajy.audio.action.PLAY", null,
	      		    			Podcast24236.this, AudioService.class);
	      					playIntent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", position);
							playIntent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", PLAYER_TYPE_GLOBAL);
	      		    		startService( playIntent);
	      		    		// Binds if not yet bound, so audioService is available for later
	      		    		// commands.
	      		    		bindAudioServiceIfNeeded();
	      				}
	      			}
	      		}
	          }
	          else if ( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED".equals( action)) {
	        	  // Show a toast confirming that the file has been deleted.
	  			String url = intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
	  			if ( url != null && url.length() > 0) {
	  				if ( playlist != null && playlist.indexOfUrl( url) != -1) {
	  					Toast.makeText( Podcast24236.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	  				}
	  			}
	          }
	          
	          else if ( "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED".equals( action)) {
	        	  
	              // Check if this is the cache file we're interested in.
	              String filename = intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
	              // Must match the name requested in cacheConnection; other file names are
	              // ignored.
	              if ( filename != null && filename.equals( "Podcast24236_cache.dat")) {

	                  // Synchronize the cache states with the playlist.
	          		cacheSyncTask = new CacheSyncTask();
	        		if ( cacheSyncTask != null) cacheSyncTask.execute();
	        			
	                // Redisplay the data.
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if ( adapter != null) adapter.notifyDataSetChanged();
	              }
	          }
	          
	          else if ( !"cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED".equals( action)
	        		  && "cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR".equals( action)) {
	        	  
	              // Extract the error message from the intent.
	              String errorIntro = intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
	              if ( errorIntro != null && errorIntro.length() > 0) {
	            	  Toast.makeText( Podcast24236.this, errorIntro, Toast.LENGTH_LONG).show();
	              }
	          }
	      }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

	      @Override
	      public void onReceive( Context context, Intent intent) {
	          // Every broadcast, errors included, is ignored unless the service plays this
	          // playlist.
	          String action = intent.getAction();
	          
	          // Ignore the intent if it's not for this playlist.
	          if ( !isPlayingThisPlaylist()) { /* Do nothing */ }

	          // If the player state has changed, update the view.
	          else if ( "cloud.lornevia.quranghassanshorbajy.broadcast.STATE_CHANGED".equals( action)) {
	        	  
	        	  // Get the state change parameters.
	        	  intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.extra.STATE");
	        	  intent.getIntExtra( "cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", 0);
	        	  
	      		// Update the view.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if ( adapter != null) adapter.notifyDataSetChanged();
	          }
	          
	          // Otherwise, if there's a SEEK_POSITION value, update the seek bar.
	          else if ( "cloud.lornevia.quranghassanshorbajy.broadcast.POSITION_CHANGED".equals( action)) {
	              if ( seekBar != null) {
	        		// A missing SEEK_POSITION extra reads as 0.
	        		int position = intent.getIntExtra( "cloud.lornevia.quranghassanshorbajy.extra.SEEK_POSITION", 0);
	                seekBar.setProgress( position);
	                
	                // And update the 'current time' label.
	                setCurrentTimeText( TimeFormat.formatTime( position));
	              }
	          }

	          // The now playing text is not shown in this screen.
	          else if ( "cloud.lornevia.quranghassanshorbajy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action)) {
	          }

	          // ERROR_MESSAGE, show an error message in the status text.
	          else if ( !"cloud.lornevia.quranghassanshorbajy.broadcast.TRACK_CHANGED".equals( action)
	        		  && "cloud.lornevia.quranghassanshorbajy.broadcast.ERROR".equals( action)) {
	              String errorMessage = intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
	              if ( errorMessage != null) setStatusText( errorMessage);
	          }
	      }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
	      @Override
	      public void onReceive( Context context, Intent intent) {
	          String action = intent.getAction();
	          
	          // SetRingtoneService notifications need no handling here.
	          if ( !"cloud.lornevia.quranghassanshorbajy.SetRingtoneService.RINGTONE_SET".equals( action)) {
	        	  "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.ERROR".equals( action);
	          }
	    }
	}

	/**
	 * The PlaylistManagerReceiver receives the Podcast24236_PlaylistManager notifications and
	 * updates the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
	      @Override
	      public void onReceive( Context context, Intent intent) {
	          // For PLAYLIST_LOADED and PLAYLIST_EXPANDED, isPlaying is worked out before the
	          // playlist field is replaced. After the swap, matches would compare the service
	          // against the new playlist instead of the old one. A service holding no playlist
	          // counts as playing this one.
	          String action = intent.getAction();
	          
	          // Load the list of tracks into the playlist. Replace the playlist in the
	          // audioService, and save it.
	          if ( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {

	      		// Check whether the audioService is playing this playlist or none at all.
	      		boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist));

	      		// Read the user preferences into the new playlist.
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	  // Copy the new playlist data.
	        	  Playlist newPlaylist = Podcast24236_PlaylistManager.getCurrentPlaylist();
	        	  // A null playlist from the manager leaves the current list, the service and the
	        	  // menu untouched.
	        	  if ( newPlaylist != null) {
	        	      playlist = newPlaylist;
					  // Repeat is reset to OFF on every load, whatever the user last picked.
					  // Shuffle comes from getShuffleMode.
					  playlist.repeatMode = repeatMode;
		        	  playlist.shuffleMode = shuffleMode;

					  // Replace the audioService's copy of the playlist.
					  syncServicePlaylist( playlist);

	               // Update the list of tracks.
	               refreshList();
	               
				   // Save the updated playlist.
				   savePlaylist();
				  
				   // Set the new playlist into the audioService.
				   if ( isPlaying) {
					   // The playlist is set a second time only when the service was on this
					   // playlist. syncServicePlaylist above returns early when the service holds
					   // a playlist that does not match.
					   audioService.setPlaylist( playlist);
					   audioService.playerType = PLAYER_TYPE_GLOBAL;
				   }
				   
				  supportInvalidateOptionsMenu();
	        	  }
	          }
	          
	          // Expand the playlist right away, if it hasn't been loaded.
	          else if ( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
	        	  expandPlaylist();
	          }

	          // Load the list of tracks into the playlist. Replace the playlist in the
	          // audioService.
	          else if ( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {

	      		// Check whether the audioService is playing this playlist or none at all.
	      		boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist));

	      		// Read the user preferences into the new playlist.
	        	  Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	  Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	  // Copy the new playlist data.
	        	  Playlist newPlaylist = Podcast24236_PlaylistManager.getCurrentPlaylist();
	        	  // Unlike PLAYLIST_LOADED, there is no savePlaylist here, because expandPlaylist
	        	  // asks the manager to save after expanding.
	        	  if ( newPlaylist != null) {
	        	      playlist = newPlaylist;
					  playlist.repeatMode = repeatMode;
		        	  playlist.shuffleMode = shuffleMode;

					  // Replace the audioService's copy of the playlist.
					  syncServicePlaylist( playlist);

	               // Update the list of tracks.
	               refreshList();
	               
				   // Set the new playlist into the audioService.
				   if ( isPlaying) {
					   audioService.setPlaylist( playlist);
					   audioService.playerType = PLAYER_TYPE_GLOBAL;
				   }
				   
				  supportInvalidateOptionsMenu();
	        	  }
				  
				  // Stop the progress indicator.
				  hideRefreshProgress();
	          }

	          // If there is an error, handle it.
	          else if ( !"cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)
	        		  && "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.ERROR".equals( action)) {
	              String statusString = intent.getStringExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS");
	              if ( statusString != null) {
	            	  // valueOf throws IllegalArgumentException for a name that is not a
	            	  // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, and it stops
	            	  // the spinner.
	            	  PlaylistStatus status = PlaylistStatus.valueOf( statusString);
	                  switch( status) {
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

	/**
	 * Hands the new playlist to the audio service. If the audio service plays the same playlist,
	 * the current track and the player state are carried over.
	 */
	private void syncServicePlaylist( Playlist newPlaylist) {
		// Without a bound service or a new playlist, this does nothing.
		if ( audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			// A service with no playlist simply receives the new one, with no index or player
			// state carried over.
			if ( existingPlaylist != null) {
				Playlist.checkDefaults();
				// The check is against the playlist field, which callers set to newPlaylist just
				// before calling. When the service's playlist is sameAs it, the index search is
				// skipped.
				if ( !existingPlaylist.sameAs( playlist)) {
					// A service busy with a different playlist keeps it, and the new playlist is
					// not handed over.
					if ( !existingPlaylist.isSameAs( newPlaylist))
						return;

					// Find the current track index in the new version of the playlist.
					int currentIndex = existingPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the service's current
					// item. Otherwise the item is looked up in the new playlist, then its url.
					// With no current item the index stays -1.
					if ( currentIndex == -1 || !AudioItem.isSame( existingPlaylist.getItem( currentIndex), audioService.getCurrentItem())) {

						// Check by item, and as a last resort by url.
						AudioItem item = audioService.getCurrentItem();
						if ( item != null) {
							currentIndex = newPlaylist.indexOf( item);
							if ( currentIndex == -1)
								currentIndex = newPlaylist.indexOfUrl( item.url);
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current index
					// as it is.
					if ( newPlaylist.isValidIndex( currentIndex))
						newPlaylist.setCurrentIndex( currentIndex);
				}

				// Copy the currently active player state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both when the service had no playlist and when it had a matching one.
			audioService.setPlaylist( newPlaylist);
			audioService.playerType = PLAYER_TYPE_GLOBAL;
		}
	}

	/**
	 * Asks Podcast24236_PlaylistManager to rebuild the playlist from the track resources, then
	 * shows the refresh spinner. If the menu is not built yet, the spinner is only recorded and
	 * onCreateOptionsMenu shows it.
	 */
	private void expandPlaylist() {
		
		// Start expanding the playlist.
		Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24236_PlaylistManager.class);

		// Create an expander object to initialize the playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
		expander.playlistPath = "Podcast24236/podcast_playlist_647573_409637_24236";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffle = getShuffleMode();
        expander.repeat = RepeatMode.OFF;
		expander.itemClassName = "cloud.lornevia.quranghassanshorbajy.Podcast24236_Episode";
		// The playlist built here reaches the manager through setCurrentPlaylist before the
		// service starts. Only resource ids and the file name travel in the intent.
		Podcast24236_PlaylistManager.setCurrentPlaylist( expander.build());
		
		// Set the playlist audio resources into the intent.
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24236_track_files);
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24236_track_titles);
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24236_track_descriptions);
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24236_track_types);
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", "Podcast24236_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService( intent);
		
		// Show a Refresh indicator in the action bar.
		showRefreshProgress();
	}

	private void savePlaylist() {
		
		// Start saving the expanded playlist.
		Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.SAVE", null,
			this, Podcast24236_PlaylistManager.class);
		intent.putExtra( "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", "Podcast24236_playlist.json");
		// The playlist is handed over before startService, so the save request refers to this
		// playlist.
		Podcast24236_PlaylistManager.setCurrentPlaylist( playlist);
		startService( intent);
	}

	/**
	 * RefreshList updates the recyclerView to display the up-to-date playlist.
	 */
	private void refreshList() {
		// The adapter is created once, and later calls only swap in the playlist. The cache
		// service may still be null here and is passed in when it connects.
		if ( recyclerView != null) {
			
			// Replace or update the recyclerView's adapter and data.
			if ( recyclerView.getAdapter() == null) {

				// Prepare a new adapter.
				recyclerView.setAdapter( new PodcastAdapter( this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast24236));
			}
			else {

				// Just update the existing adapter.
				PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
				if ( adapter != null) {
					adapter.setPlaylist( playlist);
					if ( audioCacheService != null)
						adapter.setCache( audioCacheService);
				}
			}
			
			// Scroll the list to the recorded list index.
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE);
			if ( prefs != null) {
				// Scrolls to the index stored by saveListState, or to the top (0) if none was
				// stored.
				int listIndex = prefs.getInt( "listIndex", 0);
				if ( layoutManager != null) layoutManager.scrollToPosition( listIndex);
			}
			
			// Start playback if it is pending.
			if ( autoPlayPending && playlist != null && audioService != null) {
				
				// Start playing the first track if the service is stopped, or if it is paused
				// on another playlist.
				boolean playlistMatches = playlist.isSameAs( audioService.getPlaylist());
				// Plays the first track if the service reports itself stopped, or if it is paused
				// on a different playlist.
				if ( audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
					playTrackAt( 0);
				autoPlayPending = false;
			}
		}
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
    	if ( shuffleMode == null) {
    		if ( playlist != null) shuffleMode = playlist.shuffleMode;
            else if ( audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
		return shuffleMode;
	}

	private void saveListState() {
		
		// Save the index of the first completely visible item.
		if ( layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, for example a single row
			// taller than the list; it is stored as 0.
			if ( listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE);
			if ( prefs != null) {
				Editor editor = prefs.edit();
				if ( editor != null) {
					editor.putInt( "listIndex", listIndex);
					
					// Save the current player state and track.
					if ( playlist != null) {
						editor.putString( "playerState", playlist.playerState.name());
						// currentTrack is stored as -1 when the playlist has no current item.
						editor.putInt( "currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setStatusText( String status) {
		// Kept in statusText so it is saved and shown again after recreation.
		statusText = status;
		
		// Display the status in the track title.
		if ( trackTitleView == null)
			trackTitleView = (TextView)findViewById( R.id.track_title);
		if ( trackTitleView != null) {
			trackTitleView.setText( status);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menubar items.
		MenuInflater inflater = getMenuInflater();
		// Share becomes an always-visible action only when showShareAction is set; otherwise it is
		// removed from the menu.
		inflater.inflate( R.menu.podcast_list_options_menu, menu);

		// Hide the share menuitem if sharing is disabled.
		if ( showShareAction) {
			MenuItem shareAction = menu.findItem( R.id.share);
			if ( shareAction != null) {
				shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareAction != null) {
					shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon( R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem( R.id.share);
		}
		
		// Retain a reference to the refresh action.
		if ( refreshPending) {
			// The refresh item exists only when refreshPending is set. A spinner requested before
			// the menu existed (progressPending) is shown now.
			refreshMenuItem = menu.findItem( R.id.refresh);
			if ( progressPending) showRefreshProgress();
		}

		// Hide the refresh menuitem if it is not applicable.
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh);
		}

		return super.onCreateOptionsMenu( inflater, menu, true);
	}

	/**
	 * Before the menu exists, the request is only recorded in progressPending, and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if ( refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if ( refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View)null);
		}
		progressPending = false;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu) {
		
		// Display the 'Go to current track' menuitem.
		MenuItem gotoTrackItem = menu.findItem( R.id.goto_current_track);
		// Visible only when the service plays this playlist and the playlist has a current track,
		// the same checks the goto_current_track handler makes.
		if ( gotoTrackItem != null) {
			if ( playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible( isPlayingThisPlaylist && index != -1);
			}
			else {
				gotoTrackItem.setVisible( false);
			}
		}

		// Invoke the superclass to handle the normal menu processing.
		return super.onPrepareOptionsMenu( menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when one of the menuitems has been selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean consumed = false;

		// Handle menuitem selection.
		switch( id) {
			case R.id.preferences:
				// Show the preferences screen.
				Intent intent = new Intent( this, PodcastPreferences.class);
				startActivity( intent);
				consumed = true;
				break;

			case R.id.share: {

	            // Share priority is the service's now-playing text and url, then the playlist's
	            // current track, then the content name. For example, now-playing "Ep 1" gives the
	            // listening_to text for "Ep 1", a space and the url.
	            String text = "";
	    		
	    		// Share the track that is being listened to.
	    		if ( audioService != null && audioService.hasTrack()) {
	                
	                // Append the now playing text.
					String nowPlayingText = audioService.getNowPlayingText();
	    			// Now-playing text equal to the no_track placeholder is not shared.
	    			if ( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString( R.string.no_track)))
	    				text = getString( R.string.listening_to, nowPlayingText);

	    			// Append the source of the audio.
	    			AudioItem currentItem = audioService.getCurrentItem();
	    			if ( currentItem != null) {
	    				if ( text.length() > 0) text += " ";
	    				text += currentItem.url;
	    			}
	    		}

	    		// If the active track is not available, share the current track from the playlist.
				else if ( playlist != null && playlist.getCurrentIndex() != -1) {
		    		text = describeTrack( playlist.getCurrentItem());
	    		}

				// If there is no track description, share the name instead.
				if ( text.length() == 0) {
					text = getString( R.string.listening_to, ContentCatalog.getName( this, sectionIndex));
				}

	    		Intent sendIntent = new Intent( Intent.ACTION_SEND);
				sendIntent.setType( "text/plain");
				sendIntent.putExtra( Intent.EXTRA_TEXT, text);
				startActivity( sendIntent);
				consumed = true;
				break;
			}

			case R.id.stop: {
				if ( audioService != null) {
					// Uses the service's own stop action and class, so this follows whichever
					// service object is bound.
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
					startService( stopIntent);
				}
				consumed = true;
				break;
			}

			// The list position is saved first, and refreshList scrolls back to it when the
			// expanded playlist arrives.
			case R.id.refresh: {

				// Remember the list position.
				saveListState();

				// Expand the playlist (and save it).
				expandPlaylist();
				Analytics.logEvent( "Podcast", "Refresh", "Podcast24236");
				Analytics.logEvent( "Podcast", "Refresh", null);
				consumed = true;
				break;
			}
			
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			}
			
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
			}
			
			// Set the repeat mode to OFF.
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to the superclass.
				if ( playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}

			// Set the repeat mode to ONE_TRACK.
			case R.id.repeat_mode_single: {
				if ( playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			
			// Set the repeat mode to ALL_TRACKS.
			case R.id.repeat_mode_all: {
				if ( playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				if ( playlist != null && audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if ( isPlayingThisPlaylist && index != -1) {
		    			Intent trackIntent = new Intent( this, Podcast24236_Episode.class);
		    			// CLEAR_TOP brings an existing episode screen forward instead of stacking
		    			// another. The playlist goes through setCurrentPlaylist, and only the
		    			// index travels in the intent.
		    			trackIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						trackIntent.putExtra( "TRACK_INDEX", index);
						Podcast24236_PlaylistManager.setCurrentPlaylist( playlist);
						startActivity( trackIntent);
					}
					else {
						Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			}

			default:
				break;
		}

		if ( !consumed) consumed = super.onOptionsItemSelected(item);
		
		return consumed;
	}

	@Override
	public void onClick( View view) {
		if ( view != null) {
            int resId = view.getId();

    		// Play button.
    		if ( resId == R.id.play) {
    			if ( audioService != null) {
					audioService.setPlaylist( playlist);
	    			audioService.playerType = PLAYER_TYPE_GLOBAL;
	    			Intent cmd = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
	            	// Plays from the playlist's current index, or 0 when there is no playlist. The
	            	// playlist is set into the service first so the index refers to it.
	            	int index = playlist != null ? playlist.getCurrentIndex() : 0;
	            	cmd.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", index);
		    		cmd.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.PLAYER_TYPE", PLAYER_TYPE_GLOBAL);
	    			startService( cmd);
					Analytics.logEvent( "Podcast", "Play", "Podcast24236");
    			}
    		}
    		
    		// Pause button.
    		else if ( resId == R.id.pause) {
    			if ( audioService != null) {
	    			Intent cmd = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService( cmd);
    			}
    		}

    		// Stop button.
    		else if ( resId == R.id.stop) {
    			if ( audioService != null) {
	    			Intent cmd = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
	    			startService( cmd);
    			}
    		}

    		// Previous button.
    		else if ( resId == R.id.prev) {
    			// With the service on this playlist, prev and next go to the player. Otherwise
    			// only the playlist's own cursor moves and the list is redrawn; playback is not
    			// started.
    			if ( isPlayingThisPlaylist()) {
	    			Intent cmd = new Intent( audioService.getPrevAction(), null, this, audioService.getClass());
	    			startService( cmd);
    			}
    			else {
    				
    				// Move the 'current item' in the playlist, and refresh the listview.
    				if ( playlist != null) {
    		    		playlist.previous();
    		    		
    		      		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		      		if ( adapter != null) adapter.notifyDataSetChanged();
    	    		}
    				else {
    					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
            }
    		
    		// Next button.
    		else if ( resId == R.id.next) {
    			if ( isPlayingThisPlaylist()) {
		    		Intent cmd = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
		    		startService( cmd);
    			}
    			else {
    				
    				// Move the 'current item' in the playlist, and refresh the listview.
    				if ( playlist != null) {
    		    		playlist.advance( Playlist.AdvanceReason.MANUAL);
    		    		
    		      		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		      		if ( adapter != null) adapter.notifyDataSetChanged();
    	    		}
    				else {
    					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
            }
    		
    		// Shuffle indicator button.
    		else if ( resId == R.id.indicator_shuffle) {
    			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				ShuffleMode newMode = ShuffleMode.SHUFFLE;
    				getString( R.string.audio_shuffle_is_on);
    			}
    			else {
    				ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
    				getString( R.string.audio_shuffle_is_off);
    			}
            }
    		
    		// Repeating indicator button.
    		else if ( resId == R.id.indicator_repeat) {
    	        RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    	        switch( repeatMode) {
    		    	case OFF: setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song)); break;
    		    	case ONE_TRACK: setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs)); break;
    		    	case ALL_TRACKS: setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off)); break;
    		    	default: break;
    	        }
            }
        }
	}

	 /**
	  * Returns true if the audio service exists and is playing the current playlist.
	  * @return true if the audio service exists and is playing the current playlist.
	  */
	 private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist());
    }

	@Override
	public void onEpisodeSelected(int trackIndex) {

		// The user has selected a track. Display only one episode activity.
		if ( trackIndex >= 0) {
			// Negative indexes are ignored. The playlist goes through setCurrentPlaylist because
			// the intent carries only TRACK_INDEX.
			Intent trackIntent = new Intent( this, Podcast24236_Episode.class);
			trackIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			trackIntent.putExtra( "TRACK_INDEX", trackIndex);
			Podcast24236_PlaylistManager.setCurrentPlaylist( playlist);
			AdManager.startDeferred( this, new DeferredIntent( this, trackIntent));
		}
	}

	/**
	 * Selects index in the playlist, hands the playlist to the service and starts playback,
	 * resuming at the cached position. Without an adapter row at index or a bound service, only
	 * the selection changes.
	 */
	private void playTrackAt( int index) {

		// Select the track.
    	if ( playlist != null) playlist.setCurrentIndex( index);

		// Obtain the track.
		AudioItem item = null;
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter(); 
		if ( adapter != null) item = (AudioItem)adapter.getItem( index);
		if ( item != null && audioService != null) {
	    	
			// Play the track.
			audioService.setPlaylist( playlist);
	    	audioService.playerType = PLAYER_TYPE_GLOBAL;
	    	audioService.setReloadRequired( true);
	    	Intent cmd = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
	    	cmd.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.TRACK_INDEX", index);

			// Resume playback at the cached position, if there is one.
			if ( audioCacheService != null) {
				int cachedProgress = audioCacheService.getProgress( item.url);
				// Negative progress means none is recorded; 0 and up is sent as SEEK_TO.
				if ( cachedProgress >= 0) cmd.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.SEEK_TO", cachedProgress);
			}
	    	startService( cmd);

			// Clear the reference to the 'now playing track' textview.
			trackTitleView = null;

			// Connect to the AudioService.
	    	if ( !audioBound) {
	    		// With no connection yet, the play intent itself is used to bind.
	    		audioBindStarted = true;
		    	bindService( cmd, audioConnection, Context.BIND_AUTO_CREATE);
	    	}
		}
	}

	// Builds the context menu for a track in the list.
	@Override
	public void buildContextMenu(ContextMenu menu, int buttonIndex) {
		// Menu item ids carry the track position and group ids select the action, and
		// onContextItemSelected decodes both. Downloadable remote tracks not yet downloaded get
		// download, stream and transport items. Other tracks get play, transport and delete items.
		// Without a cache service, only Share can be offered.
		int trackPosition = buttonIndex;
		if ( playlist != null && playlist.isValidIndex( trackPosition)) {
			AudioItem item = playlist.getItem( trackPosition);
			if ( item != null)
			    menu.setHeaderTitle( item.title);
		    else
			    menu.setHeaderTitle( R.string.audio_context_menu_title);

			if ( audioCacheService != null) {
				
				// Tracks that can be downloaded and aren't downloaded yet.
				if ( item != null && item.isRemoteFile() && !item.isLocalFile() && !audioCacheService.isDownloaded( item.url)) {
					
					// Add one or two 'Download' menuitems.
					if ( showDownloadOptions) {
						CacheState downloadStatus;
						// Offered only from states other than queued, downloading, downloaded or
						// playing.
						boolean canBeDownloaded = audioCacheService != null
							&& (downloadStatus = audioCacheService.getStatus( item.url)) != CacheState.QUEUED
							&& downloadStatus != CacheState.DOWNLOADING
							&& downloadStatus != CacheState.DOWNLOADED
							&& downloadStatus != CacheState.PLAYING;
						if ( canBeDownloaded) {
							// Download-and-play is withheld while the track streams, but plain
							// download is still offered.
							if ( audioCacheService.getStatus( item.url) != CacheState.STREAMING)
								menu.add( MENU_GROUP_DOWNLOAD_AND_PLAY, trackPosition, 0, R.string.audio_context_menu_download_and_play);
							menu.add( MENU_GROUP_DOWNLOAD, trackPosition, 0, R.string.audio_context_menu_download);
						}
					}

					// Add a 'Cancel' menuitem to stop ongoing downloads.
					if ( audioCacheService != null && audioCacheService.getStatus( item.url) == CacheState.DOWNLOADING)
						menu.add( MENU_GROUP_CANCEL_DOWNLOAD, trackPosition, 0, R.string.audio_context_menu_cancel_download);

					// Add a 'Stream' menuitem.
					CacheState streamStatus;
					boolean canBeStreamed = audioCacheService != null
						&& (streamStatus = audioCacheService.getStatus( item.url)) != CacheState.STREAMING
						&& streamStatus != CacheState.DOWNLOADING
						&& streamStatus != CacheState.DOWNLOADED
						&& streamStatus != CacheState.PLAYING;
					if ( canBeStreamed)
						menu.add( MENU_GROUP_STREAM, trackPosition, 0, R.string.audio_context_menu_stream);
					
					// Add 'Pause' if the track is playing.
					boolean isPlayingThisTrack = audioService != null && playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrent( trackPosition);
					if ( isPlayingThisTrack && audioService.isPlaying())
						menu.add( MENU_GROUP_PAUSE, trackPosition, 0, R.string.audio_context_menu_pause);

					// Add 'Stop' and 'Seek to start of track' if the track is playing or paused.
					if ( isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add( MENU_GROUP_STOP, trackPosition, 0, R.string.audio_context_menu_stop);
						if ( audioService != null && audioService.getCurrentPosition() > 0)
							menu.add( MENU_GROUP_SEEK_TO_TRACK_START, trackPosition, 0, R.string.audio_context_menu_rewind);
					}
					
					// Add 'Seek to start of track' if it has been played before.
					else if ( audioCacheService.getProgress( item.url) > 0) {
						menu.add( MENU_GROUP_SEEK_TO_TRACK_START, trackPosition, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isPlayingThisTrack = audioService != null && playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrent( trackPosition);
					// This branch reads the state stored in the playlist, not the service's live
					// state.
					AudioService.PlayerState status = playlist.playerState;
					
					// Add 'Play' if the track isn't playing.
					if ( !isPlayingThisTrack || status != AudioService.PlayerState.Playing)
						menu.add( MENU_GROUP_PLAY, trackPosition, 0, R.string.audio_context_menu_play);
					
					// Add context menu items to pause, stop and seek, depending on playback state.
					if ( isPlayingThisTrack) {
						if ( status == AudioService.PlayerState.Playing || status == AudioService.PlayerState.Preparing)
							menu.add( MENU_GROUP_PAUSE, trackPosition, 0, R.string.audio_context_menu_pause);
						if ( status != AudioService.PlayerState.Stopped)
							menu.add( MENU_GROUP_STOP, trackPosition, 0, R.string.audio_context_menu_stop);
						
						// Add 'Seek to start of track' if the track was playing.
						if ( audioService != null && audioService.getCurrentPosition() > 0)
							menu.add( MENU_GROUP_SEEK_TO_TRACK_START, trackPosition, 0, R.string.audio_context_menu_rewind);
					}
					
					// Add 'Seek to start of track' if it has been played before.
					else if ( audioCacheService.getProgress( item.url) > 0) {
						menu.add( MENU_GROUP_SEEK_TO_TRACK_START, trackPosition, 0, R.string.audio_context_menu_rewind);
					}
					
					// Add a Delete File menuitem if the file has been downloaded completely.
					if ( item != null && audioCacheService.isDownloaded( item.url))
						menu.add( MENU_GROUP_DELETE, trackPosition, 0, R.string.audio_context_menu_delete);
				}
			}

			// Add a 'Share' menuitem.
			if ( shareEnabled) {
				menu.add( MENU_GROUP_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	public boolean onContextItemSelected( MenuItem menuItem) {
		boolean handled = false;
		// The item id is the track position set in buildContextMenu. -1 goes to the superclass.
		int trackIndex = menuItem.getItemId();

		// Handle menuitems from the context menu of the tracks in the list.
		if ( trackIndex != -1) {
			int groupId = menuItem.getGroupId();
			switch ( groupId) {
                case MENU_GROUP_PLAY_RINGTONE: {
					if ( ringtoneAllowed) {
						boolean hasPermission = hasWriteSettingsPermission();
						if ( hasPermission)
							startSaveWithPermission( REQUEST_WRITE_FILE_FOR_RINGTONE, trackIndex);
						else
							showWriteSettingsDialog( REQUEST_WRITE_FILE_FOR_RINGTONE, trackIndex);
					}
					break;
                }
				case MENU_GROUP_PLAY_NOTIFICATION: {
					if ( notificationAllowed) {
						boolean hasPermission = hasWriteSettingsPermission();
						if ( hasPermission)
							startSaveWithPermission( REQUEST_WRITE_FILE_FOR_NOTIFICATION, trackIndex);
						else
							showWriteSettingsDialog( REQUEST_WRITE_FILE_FOR_NOTIFICATION, trackIndex);
					}
					break;
				}
				case MENU_GROUP_PLAY_ALARM: {
					if ( alarmAllowed) {
						boolean hasPermission = hasWriteSettingsPermission();
						if ( hasPermission)
							startSaveWithPermission( REQUEST_WRITE_FILE_FOR_ALARM, trackIndex);
						else
							showWriteSettingsDialog( REQUEST_WRITE_FILE_FOR_ALARM, trackIndex);
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					if ( shareEnabled) {
	
						// Share the clicked AudioItem directly.
						Intent sendIntent = null;
						if ( playlist != null) {
							AudioItem item = playlist.getItem( trackIndex);
							if ( item != null) {
								String text = describeTrack( item);
								if ( text.length() == 0)
									text = getString( R.string.listening_to, ContentCatalog.getName( this, sectionIndex));
								sendIntent = new Intent( Intent.ACTION_SEND);
								sendIntent.setType( "text/plain");
								sendIntent.putExtra( Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if ( sendIntent != null)
							startActivity( sendIntent);
					}
					break;
				}

				case MENU_GROUP_SHOW_TRACK_INFO: {

					// Load the track info, asynchronously.
					if ( playlist != null) {
						AudioItem item = playlist.getItem( trackIndex);
						if ( item != null) {
							item.streamType.isLive();
							pendingTrackItem = item;
							// Showing the waiting dialog starts the load, because onPrepareDialog
							// reads pendingTrackItem.
							showDialog( DIALOG_WAITING);
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
    				if ( playlist != null) {
	    				AudioItem item = playlist.getItem( trackIndex);
	    				if ( item != null && item.isRemoteFile() && !item.streamType.isLive()) {
							if ( audioCacheService != null) {
		    					audioCacheService.startDownload( item.url, false, true);
							}
							else {
								// Without a bound cache service, the request goes by intent using
								// the application context. AUTOPLAY is the extra
								// AudioCacheServiceReceiver checks on DOWNLOADED and
								// ALREADY_IN_CACHE.
								Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", item.url);
								intent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", true);
								startService( intent);
							}

							// Log the Play event.
							Analytics.logEvent( "Podcast", "Play", "Podcast24236");
	    				}
    				}
    				break;
				}
				case MENU_GROUP_DOWNLOAD: {
    				if ( playlist != null) {
	    				AudioItem item = playlist.getItem( trackIndex);
	    				if ( item != null && item.isRemoteFile() && !item.streamType.isLive()) {
							if ( audioCacheService != null) {
		    					audioCacheService.startDownload( item.url, false, false);
							}
							else {
								Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", item.url);
								intent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);
								startService( intent);
							}
	    				}
    				}
    				break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD: {
    				if ( playlist != null && audioCacheService != null) {
	    				AudioItem item = playlist.getItem( trackIndex);
	    				if ( item != null) audioCacheService.cancelDownload( item.url);
    				}
					break;
				}
				case MENU_GROUP_STREAM: {
					playTrackAt( trackIndex);

					// Log the Play event.
					Analytics.logEvent( "Podcast", "Play", "Podcast24236");
					break;
				}
				case MENU_GROUP_PLAY: {
					playTrackAt( trackIndex);

					// Log the Play event.
					Analytics.logEvent( "Podcast", "Play", "Podcast24236");
					break;
				}
				case MENU_GROUP_PAUSE: {
    				boolean isPlayingThisTrack = audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrent( trackIndex);
					if ( isPlayingThisTrack) {
				    	audioService.playerType = PLAYER_TYPE_GLOBAL;
				    	audioService.setReloadRequired( true);

				    	// Pause the track.
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
						startService( intent);
					}
					break;
				}
				case MENU_GROUP_STOP: {
    				boolean isPlayingThisTrack = audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrent( trackIndex);
					if ( isPlayingThisTrack) {
				    	audioService.playerType = PLAYER_TYPE_GLOBAL;
				    	audioService.setReloadRequired( true);

						// Stop the track.
						Intent cmd = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
						startService( cmd);
					}
					break;
				}
				case MENU_GROUP_SEEK_TO_TRACK_START: {
					if ( audioService != null && playlist != null) {
	    				boolean update;
	    				boolean isPlayingThisTrack = playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrent( trackIndex);
						if ( isPlayingThisTrack) {
					    	audioService.playerType = PLAYER_TYPE_GLOBAL;
					    	audioService.setReloadRequired( true);
					    	
					    	// Rewind the track.
							audioService.seekTo( 0);
							// Progress is reset to 0, so the rewind item stops appearing;
							// buildContextMenu offers it only for progress above 0.
							if ( audioCacheService != null) audioCacheService.setProgress( playlist.getUri( trackIndex), 0);
							update = true;
						}
						else if ( audioCacheService != null) {
							audioCacheService.setProgress( playlist.getUri( trackIndex), 0);
							update = true;
						}
						else {
							update = false;
						}
						
						// Refresh the adapter, to show seekbar changes.
						if ( update) {
				    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    		if ( adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case MENU_GROUP_DELETE: {
    				if ( playlist != null) {
	    				AudioItem item = playlist.getItem( trackIndex);
	    				if ( item != null) {
							if ( audioCacheService != null) {
		    					audioCacheService.deleteCachedFile( item.url);
							}
							else {
								Intent intent = new Intent( "cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra( "cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", item.url);
								startService( intent);
							}
	    				}
    				}
    				break;
				}
				default: {
					// Unknown groups return straight away and skip handled = true below.
					return super.onContextItemSelected( menuItem);
				}
			}
			handled = true;
    	}
    	else {
    		handled = super.onContextItemSelected( menuItem);
    	}
    	
		return handled;
    }

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_WRITE_SETTINGS) {
			// resultCode is not used; the permission is checked again. If it is granted, the
			// stored request continues and may still ask for storage permission.
			if ( hasWriteSettingsPermission()) {
				if ( pendingPermissionType != -1 && pendingTrackIndex != -1)
					startSaveWithPermission( pendingPermissionType, pendingTrackIndex);
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate, including "LastBad7Html".
		super.onSaveInstanceState(outState);
		
		// Save the item whose track info is being loaded.
		if ( pendingTrackItem != null)
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem);

		// Save the last 'Invalid' html url.
		outState.putString( "LastBad7Html", lastBadUrl);
		
		// Save the 'showing track info' state and the scroll position of the dialog.
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is saved and onCreate restores 0.
		if ( showingTrackInfo) {
			if ( trackInfoView != null) {
				View scrollView = trackInfoView.findViewById( R.id.scrollview);
				if ( scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Save the TrackInfo data.
		outState.putString( "TrackInfoTitle", trackInfoTitle);
		outState.putString( "TrackInfoAlbum", trackInfoAlbum);
		outState.putString( "TrackInfoArtist", trackInfoArtist);
		outState.putString( "TrackInfoYear", trackInfoYear);
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString( "TrackInfoDescription", trackInfoDescription);

		// Save state data.
		outState.putBoolean( "StartProgressWhenActionReady", progressPending);
		outState.putBoolean( "NeedRefreshAction", refreshPending);
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable);
		outState.putString( "StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the state of the scroll position.
		saveListState();
		
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Expand or reload the playlist, depending on its status.
		if ( playlistExpandable) {
			// Only for expandable playlists. An EXPANDED status triggers a new expansion, and
			// SAVED a load with a one-day age limit. Any other status leaves the playlist as it
			// is.
			AdManager.refresh();
			PlaylistStatus status = Podcast24236_PlaylistManager.readStatus( this);
			if ( status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED) {
				// Start loading the expanded playlist.
				startPlaylistLoad( DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady( int baseColor, int accentColor) {
		
		// -1 means no color was found, and the previous swatch is kept.
		if ( baseColor != -1) {
		
			// Remember the toolbar color.
			toolbarSwatch = baseColor;
		}
	}

	/**
	 * Creates the track info dialog and the 'waiting' dialog.
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog( int id) {
		
		// Create the correct dialog, depending on the id of 
	    // the requested dialog.
	    switch( id) {
	    	
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
			// the dialog is shown. Both ways of closing the dialog reset showingTrackInfo.
			case DIALOG_TRACK_INFO: {

	    		// Inflate the track info view.
	    		trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);

	    		// Reset the 'showing track info' state when the dialog is closed.
	    		Dialog dialog = new android.support.v7.app.AlertDialog.Builder( this)
					.setCancelable( true)
					.setView( trackInfoView)
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick( DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
		
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					})
					.create();
				
	    		return dialog;
			}
			
	    	case DIALOG_WAITING: {
	    		
	            // Prepare the 'waiting' message. Make sure the dialog can be cancelled.
	            ProgressDialog waiting = new ProgressDialog(this);
	            waiting.setMessage( getString( R.string.getting_track_info));
	            waiting.setIndeterminate( true);
	            // Cancelling acts only while a loader is running. After loadTrackInfo has cleared
	            // the loader, cancelling does nothing.
	            waiting.setOnCancelListener( new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel( DialogInterface dialog) {
						if ( trackInfoLoader != null) {
		            		trackInfoLoader.cancel( true);
		            		trackInfoLoader = null;
							pendingTrackItem = null;
			    			removeDialog( DIALOG_WAITING);
						}
					}
				});
	            
	            // Return the waiting dialog.
	            return waiting;
	    	}
	    	
	    	default: {
	    		
	  			// Call the superclass.
	    		return super.onCreateDialog( id);
	    	}
	   }
	}

	/**
	 * Prepare the dialog just before showing it. Some dialogs have view contents
	 * that we can manage ourselves, instead of recreating the dialog whenever
	 * it is invoked.
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog);

		switch( id) {
			
			// Each section (artist, album, year, shoutcast, description) is shown only when its
			// text is non-empty; otherwise its heading, divider and text are all hidden.
			case DIALOG_TRACK_INFO: {
				
				// Prepare the track info.
				if ( showingTrackInfo && trackInfoView != null) {
					
					// Display the title.
					TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text);
					if ( titleView != null)
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleView.setText( trackInfoTitle);
						else
							titleView.setText( getString( R.string.track_has_no_title));
					
					// Display the artist.
					View artistHeader = trackInfoView.findViewById( R.id.artist_heading);
					View artistLine = trackInfoView.findViewById( R.id.artist_line); 
					TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if ( artistHeader != null) { artistHeader.setVisibility( View.VISIBLE); }
						if ( artistLine != null) { artistLine.setVisibility( View.VISIBLE); }
						if ( artistText != null) {
							artistText.setText( trackInfoArtist);
							artistText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if ( artistHeader != null) { artistHeader.setVisibility( View.GONE); }
						if ( artistLine != null) { artistLine.setVisibility( View.GONE); }
						if ( artistText != null) artistText.setVisibility( View.GONE);
					}

					// Display the album name.
					View albumHeader = trackInfoView.findViewById( R.id.album_heading);
					View albumLine = trackInfoView.findViewById( R.id.album_line); 
					TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if ( albumHeader != null) { albumHeader.setVisibility( View.VISIBLE); }
						if ( albumLine != null) { albumLine.setVisibility( View.VISIBLE); }
						if ( albumText != null) {
							albumText.setText( trackInfoAlbum);
							albumText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if ( albumHeader != null) { albumHeader.setVisibility( View.GONE); }
						if ( albumLine != null) { albumLine.setVisibility( View.GONE); }
						if ( albumText != null) albumText.setVisibility( View.GONE);
					}

					// Display the recording year.
					View yearHeader = trackInfoView.findViewById( R.id.year_heading);
					View yearLine = trackInfoView.findViewById( R.id.year_line); 
					TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0) {
						if ( yearHeader != null) { yearHeader.setVisibility( View.VISIBLE); }
						if ( yearLine != null) { yearLine.setVisibility( View.VISIBLE); }
						if ( yearText != null) {
							yearText.setText( trackInfoYear);
							yearText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if ( yearHeader != null) { yearHeader.setVisibility( View.GONE); }
						if ( yearLine != null) { yearLine.setVisibility( View.GONE); }
						if ( yearText != null) yearText.setVisibility( View.GONE);
					}

					// Display the shoutcast data.
					View shoutcastHeader = trackInfoView.findViewById( R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line); 
					TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if ( shoutcastHeader != null) { shoutcastHeader.setVisibility( View.VISIBLE); }
						if ( shoutcastLine != null) { shoutcastLine.setVisibility( View.VISIBLE); }
						if ( shoutcastText != null) {
							shoutcastText.setText( trackInfoShoutcast);
							shoutcastText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if ( shoutcastHeader != null) { shoutcastHeader.setVisibility( View.GONE); }
						if ( shoutcastLine != null) { shoutcastLine.setVisibility( View.GONE); }
						if ( shoutcastText != null) shoutcastText.setVisibility( View.GONE);
					}

					// Display the track description.
					View descriptionHeader = trackInfoView.findViewById( R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById( R.id.description_line); 
					TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if ( descriptionHeader != null) { descriptionHeader.setVisibility( View.VISIBLE); }
						if ( descriptionLine != null) { descriptionLine.setVisibility( View.VISIBLE); }
						if ( descriptionText != null) {
							descriptionText.setText( trackInfoDescription);
							descriptionText.setVisibility( View.VISIBLE);
							
							// Scroll to the last known scroll position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview);
							if ( scrollView != null) {
								// Posted so the scroll runs after layout, when the content height
								// is known.
								scrollView.post( new Runnable() { 
								    @Override
								    public void run() { 
								    	scrollView.scrollTo( 0, trackInfoScrollY);
								    } 
								});
							}
						}
					}
					else {
						if ( descriptionHeader != null) { descriptionHeader.setVisibility( View.GONE); }
						if ( descriptionLine != null) { descriptionLine.setVisibility( View.GONE); }
						if ( descriptionText != null) descriptionText.setVisibility( View.GONE);
					}
				}
				break;
			}

			// Track info loader.
			case DIALOG_WAITING: {
				
				// Load the track info for the selected track, asynchronously. 
				final AudioItem item = pendingTrackItem;
				// For live streams, metadata is fetched only for a url other than lastBadUrl; for
				// that url the dialog opens straight away with an empty result. Other tracks are
				// read from an asset or from a cached or remote file. With no pending item,
				// nothing loads, and the error is reported through the handler and logged.
				if ( item != null) {
					
					// Load the shoutcast metadata if it's a live stream.
					if ( item.streamType.isLive()) {
						if ( isNewBadUrl( item.url)) {
							pendingTrackItem = item;
							Podcast24236_TrackLoadListener listener = new Podcast24236_TrackLoadListener(this, item);
							MetadataLoader metadataLoader = new MetadataLoader( listener);
							trackInfoLoader = metadataLoader;
							metadataLoader.execute( new String[] {item.url});
						}
						else {
					    	loadTrackInfo( item, LoadedTrack.empty());
						}
					}
					else {
						pendingTrackItem = item;
						
						// Fetch the metadata, with a listener installed to process the metadata.
						Podcast24236_TrackInfoCallback listener = new Podcast24236_TrackInfoCallback(this, item);

						// Construct an AssetTrackInfoTask if it's an asset track, or a
						// CachedTrackInfoTask otherwise.
						if ( item.isAsset()) {
							
							// Construct a task to fetch the metadata from a local asset file.
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener);
							trackInfoLoader = assetTask;
					        try {
					        	String url = item.url;
					        	String assetFolder = playlist.folder;
					        	// The asset path is folder/url when the playlist has a folder; for
					        	// example "audio" and "ep1.mp3" give "audio/ep1.mp3". Otherwise
					        	// the url is used alone.
					        	String trackUrl = assetFolder != null && !"".equals( assetFolder) ? assetFolder + "/" + url : url;
					        	assetTask.execute( new AssetFileDescriptor[] {getAssets().openFd( trackUrl)});
							}
							catch (IOException exception) {
								exception.printStackTrace();
								// When openFd fails, the pending state is cleared and the failure
								// is reported on the UI thread.
								trackInfoLoader = null;
								pendingTrackItem = null;
								
								// Report the failure on the UI thread.
								if ( handler != null) {
									handler.post( new Podcast24236_TrackInfoFallback(this, item));
								}
							}
						}
						else {
							
							// Construct a task to fetch the metadata from a cached or remote file.
							CachedTrackInfoTask cachedTask = new CachedTrackInfoTask( listener);
							trackInfoLoader = cachedTask;
							cachedTask.execute( new String[] {item.url});
						}
					}
				}
				else {

					// Report the missing item on the UI thread.
					if ( handler != null) {
						handler.post( new Podcast24236_TrackInfoErrorToast(this));
					}
					
					Analytics.logEvent( "Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable( this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		switch (requestCode) {
			case REQUEST_WRITE_FILE_FOR_RINGTONE: {
				// An empty grantResults means the request was interrupted, and it is treated as
				// denied.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_FILE_FOR_NOTIFICATION: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_FILE_FOR_ALARM: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
				break;
			}
		}

		// Forget the pending request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
}
