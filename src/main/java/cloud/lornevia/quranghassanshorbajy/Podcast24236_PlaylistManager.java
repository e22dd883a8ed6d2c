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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24236_PlaylistManager extends IntentService {

    //actions
    public static final String ACTION_CANCEL = "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.action.SAVE";

    //action broadcasts
    public static final String BROADCAST_ERROR =
        "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager.broadcast.PLAYLIST_SAVED";

    //intent extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //service states
    private static final String PREFS_NAME =
            "cloud.lornevia.quranghassanshorbajy.Podcast24236.PlaylistManager";
    /**
     * The value is the PlaylistStatus constant name. readStatus() parses it with valueOf(), so
     * renaming a constant breaks statuses already stored under the old name.
     */
    private static final String PREFS_STATUS = "STATUS";

    //cancel - set by onStartCommand()
    private volatile boolean cancelRequested;

    //loader
    private volatile Playlist.PlaylistLoader playlistStore;
    //expander
    private volatile Playlist.PlaylistExpander playlistExpander;

    //status - set by service methods
    private static Playlist currentPlaylist = null;
    /**
     * This mirrors the persisted status. broadcastError() and the NOT_LOADED broadcast read this
     * field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given here is used for the worker thread.
     */
    public Podcast24236_PlaylistManager() {
        super("Podcast24236_PlaylistManager");
    }

    /**
     * Returns the current playlist, as last loaded or expanded by the service
     * or set with setCurrentPlaylist().
     *
     * @return current playlist; null if none loaded or created
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so it is shared by every instance of the service and lives only as long
        // as the process.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file IF it exists and isn't older than
     * maxAgeMilliSecs.  If the file isn't found, or an error occurs, null is
     * returned.  Callers should use readStatus() to find out what happened in
     * any of these cases.
     * <p>
     * This method must be called in the background because loading the file
     * involves IO and can't be done in the calling thread.
     * <p>
     * The service status is updated to one of FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING as soon as known.
     *
     * @param filename name of playlist asset (in-/output) file;
     *                 must not be empty or null
     * @param maxAgeMilliSecs maximum permissible age for filename, specified
     *                        in milliseconds
     *
     * @return loaded playlist; null if filename not found, a problem occurred
     *         or filename is older than maxAgeMilliSecs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before opening, so time spent in open() does not count toward
                // the file's age.
                long currentDate = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // On cancel or a store error, the status is ERROR_LOADING and null is returned.
                // onHandleIntent() turns a cancel into CANCELLED_LOADING.
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // A negative age (file modified after currentDate) fails the check below and
                    // counts as STALE.
                    long age = currentDate - playlistStore.lastModified;
                    // A maxAgeMilliSecs of zero or less turns off the age check. Example: with
                    // 86400000 (one day), a file modified 90000000 ms ago is STALE.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        playlist = playlistStore.read(this);
                        // FRESH is set only after read() returns. If it throws
                        // IOException, the status becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the service status.
     *
     * @param context The context of the caller
     *
     * @return service status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // constant.
            retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Sets the current playlist in the service state.
     *
     * @param playlist newly loaded playlist (in)
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to filename.  The playlist must not be null.
     * <p>
     * This method must be called in the background because saving the file
     * involves IO and can't be done in the calling thread.
     * <p>
     * The service status is updated to one of SAVING, SAVED or ERROR_SAVING as
     * soon as known.  If SAVED, it will be accompanied by an BROADCAST_PLAYLIST_SAVED
     * broadcast.  Otherwise, it will be accompanied by an BROADCAST_ERROR broadcast.
     *
     * @param playlist playlist to be saved (in); must not be null
     * @param filename name of playlist asset file (in-/output); must not be
     *                 empty or null
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the failure report.
        // SAVING is never set in that case.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                //broadcast successful save
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                // This return keeps a successful save from also being reported as ERROR_SAVING
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        //report the failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here. broadcastError() then leaves out the filename extra.
        broadcastError(filename, null);
    }

    /**
     * Saves the new service status.
     *
     * @param newStatus new service status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right after this call reports the new
        // status.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // this returns. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status.
     *
     * @param filename name of playlist asset file (in); may be null
     * @param playlistId id of the playlist; may be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current field value, so callers must call setStatus() before calling
        // this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true if the service status is EXPANDING (and false for any other
     * value).  This is just a convenience routine that relieves all callers from
     * having to read and interpret the status value themselves.
     *
     * @param context The context of the caller
     *
     * @return true if status is EXPANDING, false for any other value
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience routine for the common case where a caller wishes to know if
     * the playlist manager is busy loading a resource or expanding a playlist.
     *
     * @param context The context of the caller
     *
     * @return true if status is LOADING or EXPANDING, false for any other value
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return ((_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience routine for the common case where a caller wishes to know if
     * the playlist manager is busy saving or expanding a playlist.
     *
     * @param context The context of the caller
     *
     * @return true if status is SAVING or EXPANDING; false for any other value
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return ((_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An active save is never cancelled here, so a file being written is not abandoned. Loads
        // are cancelled, and the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isReading() || playlistStore.isWriting()) {
                    //cancel background loader
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                //cancel background expander
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Does the actual work of loading, saving and expanding a playlist.
     * <ul>
     * <li>Load reads a playlist from a file if it is not older than the given
     * maximum age (one day by default).</li>
     * <li>Expand builds a new playlist from the current one and the given
     * string array resources, and can save it afterwards.</li>
     * <li>Save stores the current playlist to a file.</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load never
                    // broadcasts LOADED, even if a playlist was read.
                    if (cancelRequested || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        //playlist fresh, loaded successfully, NOT auto-expanded

                        //broadcast the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //caller will retrieve this when notified
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //playlist not loaded; the status tells why
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    //status can only be error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The source id is kept so error broadcasts name the playlist that was being
                    // expanded.
                    String playlistId = playlist.id;
                    // All four array ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and !"".equals(null) is true. The flag alone
                    // then decides, and savePlaylist() reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point skips building entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the expander takes precedence over any playlist it produced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        //expanded playlist fresh, could be saved
                        setStatus(PlaylistStatus.EXPANDED);

                        //broadcast the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //caller will retrieve this when notified
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast. The status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        //status can only be error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    //nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, the status goes from SAVING straight to ERROR_SAVING
                // inside savePlaylist().
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand(); no status change or broadcast here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread. cancelRequested is never cleared and stays true
        // for the rest of this service instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // This queues the intent for onHandleIntent(), including CANCEL, which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
