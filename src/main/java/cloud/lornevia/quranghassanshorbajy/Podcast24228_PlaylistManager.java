package cloud.lornevia.quranghassanshorbajy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Service that manages loading, expanding and saving one {@link Playlist}.
 * </p>
 */
public class Podcast24228_PlaylistManager extends IntentService {
	/** The most recently loaded or expanded playlist. */
	private static Playlist currentPlaylist;
	
	/** Component that loads and saves {@link Playlist}s. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** Component that expands {@link Playlist}s. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Flag set when cancellation is requested. */
	private volatile boolean cancelled;
	/** Current status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * <p>
	 * Creates the service with its worker thread name.
	 * </p>
	 */
	public Podcast24228_PlaylistManager() {
		// Names the IntentService worker thread, which handles queued intents one at a time.
		super("Podcast24228_PlaylistManager");
	}
	
	/**
	 * <p>
	 * Checks the {@code Playlist} which is currently loaded, if any.
	 * </p>
	 * 
	 * @return The most recently-loaded {@code Playlist}, or {@code null}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * <p>
	 * Attempts to load a {@link Playlist} file and updates the status accordingly.
	 * </p>
	 * 
	 * @return The loaded {@code Playlist}, or {@code null}.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null; 
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so a file written during the open reads as a
				// negative age.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// The caller turns this status into CANCELLED_LOADING when the loader was
					// cancelled.
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					/*
					 * File exists and is legible-ish!
					 */
					final long fileAgeMillisecs = now - playlistLoader.lastModified;
					// A maxAge of 0 or less turns the age check off. A lastModified in the future
					// counts as stale. Example: with a maximum of 86,400,000 ms, a file 90,000,000
					// ms old is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						/*
						 * File is too old!
						 */
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND and any other I/O failure is ERROR_LOADING. Both
				// return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * <p>
	 * Checks the saved status of this service based upon the most recent operation.
	 * </p>
	 * 
	 * @return The most recent {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager", Context.MODE_PRIVATE);
		// Reads the saved copy rather than the volatile field, so static callers see the status
		// the service last committed.
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
			
	/**
	 * <p>
	 * Sets the {@code Playlist} which is currently loaded.
	 * </p>
	 * 
	 * @param playlist The new current {@code Playlist}, or {@code null}.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * <p>
	 * Attempts to save a Playlist to a file.
	 * @see #broadcastError(String, String)
	 * </p>
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty filename counts as missing. broadcastError omits a null filename but would
		// include an empty one.
		if (playlist == null || filename == null || "".equals(filename)) {
			/*
			 * Failure: we have no idea what to save.
			 */
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * <p>
	 * Updates the most recent status of this service based upon the most recent operation.
	 * </p>
	 * 
	 * @param newStatus The most recent {@link PlaylistStatus}
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// Stored twice: in the field for this instance's broadcasts, and in preferences for the
		// static checks. commit writes synchronously, so a check made right after sees the new
		// value.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * <p>
	 * Sends an error message to broadcast receivers.
	 * </p>
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever setStatus recorded last, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * <p>
	 * Checks to see if the service is busy expanding a {@code Playlist}.
	 * </p>
	 * 
	 * @param contextWrapper
	 * @return {@code true} if the current status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * <p>
	 * Checks to see if the service is busy loading or expanding a {@link Playlist}.
	 * </p>
	 * 
	 * @param contextWrapper
	 * @return {@code true} if the current status is {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus savedStatus = getStatus(contextWrapper); 
		return (
			savedStatus == PlaylistStatus.LOADING
			||
			savedStatus == PlaylistStatus.EXPANDING
		);
	}


	/**
	 * <p>
	 * Checks to see if the service is busy saving or expanding a {@link Playlist}.
	 * </p>
	 * 
	 * @return {@code true} if the current status is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus savedStatus = getStatus(contextWrapper); 
		return (
			savedStatus == PlaylistStatus.SAVING
			||
			savedStatus == PlaylistStatus.EXPANDING
		);
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		/*
		 * Stop the loader if it is still working, unless a save is in progress.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isReading() || playlistLoader.isWriting()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		/*
		 * Stop the expander if it is still working.
		 */
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
				
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 *
	 * @param intent The Intent that started the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.action.LOAD".equals(action)) {
				/*
				 * Attempt to load a Playlist, send a success or failure message via Broadcast.
				 */
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A value
				// of 0 or less accepts a file of any age.
				final long maxAgeMillisecs = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Three sources can cancel a load: the flag set by onStartCommand, the
					// loader's own state, and an expander left from an earlier EXPAND. Any of them
					// turns the result into CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// The broadcast carries the status loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before sending, so receivers can fetch
							// it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is kept before expanding so error broadcasts can name it even when no
					// new playlist is built.
					final String playlistId = playlist.id;

					/*
					 * Parse parameters
					 */
					int filesResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// saveAfterExpanding is false for an empty filename. A null filename still
					// passes, and savePlaylist then reports ERROR_SAVING.
					final String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					/*
					 * Do work!
					 * @see #savePlaylist()
					 * @see #broadcastError(String, String)
					 */
					final Playlist expandedPlaylist;
					// cancelled is never cleared, so once it is set every later LOAD and EXPAND in
					// this instance ends as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							playlistExpander = expander;
							if (expander != null) {
								// Missing resource ids default to 0, and getStringArray throws
								// Resources.NotFoundException for an id it cannot find.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;

								// Builds a new Playlist from the four arrays. The author, image,
								// description and link come from the source playlist through the
								// fields set above.
								expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					
					// A cancel during expansion takes priority over both failure and success, so a
					// built playlist is dropped and never made current.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the playlist becomes current before receivers hear
							// of it.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again. If there is no current playlist, the status ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME"));
			}
			else if ("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
				return;
			}
		}
	}
	
	/**
	 * <p>
	 * Sets the cancellation check flag, so that when an operation responds the effects
	 * respective to cancellation may be enacted.
	 * </p>
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("cloud.lornevia.quranghassanshorbajy.Podcast24228.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread, so a CANCEL reaches these fields while
				// the worker thread is still busy. That is why they are volatile.
				cancelled = true;
				/*
				 * Stop the loader and the expander
				 */
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent still goes to super, which queues it, and onHandleIntent then
				// returns without doing anything.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Broadcasts
 * 
 * PLAYLIST_LOADED		Loading a Playlist succeeded.
 * PLAYLIST_NOT_LOADED	Loading a Playlist returned nothing.  Includes the status.
 * PLAYLIST_SAVED		Saving a Playlist succeeded.
 * PLAYLIST_EXPANDED	Expanding a Playlist succeeded.
 * ERROR				An error occurred in the playlist service.  Includes the status
 * 						and, where known, the filename and playlist id.
 */
