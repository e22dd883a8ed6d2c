/*
 * Runs playlist work on a single background thread: loading a playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. The
 * result lives in the static currentPlaylist, which other components read through getPlaylist.
 * Progress is published twice: as a status name stored in private SharedPreferences, which the
 * static isLoading, isSaving and isExpanding helpers read back, and as broadcasts that carry a
 * filename or playlist id. A CANCEL intent is handled in onStartCommand on the main thread. That
 * handler raises flags on the loader, the expander and the service, and the worker thread checks
 * those flags after each step.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24237_PlaylistManager extends IntentService {
    /**
     * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, so volatile makes each write visible across the two
     * threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus, so broadcasts can read it without a
     * SharedPreferences lookup.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance in the process. LOAD and EXPAND replace it only on success, and
     * SAVE and EXPAND both act on whatever it holds when they start.
     */
    private static Playlist currentPlaylist;

    public Podcast24237_PlaylistManager() {

        // The string passed to super names the IntentService worker thread.
        super("Podcast24237_PlaylistManager");
    }

    static Playlist getPlaylist() {

        // Stays null until a LOAD or EXPAND succeeds or setPlaylist is called.
        return currentPlaylist;

    }

    /**
     * Returns null when the load is cancelled, fails, the file is missing or unreadable, or the
     * file is too old. Cancel and fail set ERROR_LOADING, which onHandleIntent turns into
     * CANCELLED_LOADING for a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;

        // The new loader goes into the field, not a local, so onStartCommand and onDestroy can
        // mark this particular load as cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            /** Load/restore the playlist. */
            try {
                // The time is taken before open, so the age is measured from the start of the
                // call. For example, with maxAgeMillis at DAY_IN_MILLIS (86,400,000) and a file
                // modified two days earlier, age is 172,800,000, the status becomes STALE and read
                // is never called.
                long timeStart = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long age = (timeStart - playlistLoader.lastModified);
                    /** Age may be negative if the clock is set incorrectly. */
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The file is parsed only after the cancel, fail and age checks, so a
                        // STALE result never reads the contents.
                        pl = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    }
                }

            catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }


    /**
     * Reads the status name written by setStatus and returns UNKNOWN when none is stored. valueOf
     * needs the stored string to match a constant name exactly.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist that a later SAVE or EXPAND will use.
     */
    static void setPlaylist(Playlist pl) {

        currentPlaylist = pl;

    }

    /**
     * Every path that does not finish a save ends in ERROR_SAVING plus an error broadcast. That
     * covers a null playlist, a null or empty filename, and an IOException. Only a completed save
     * sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {

        // The flag starts false so the check at the end also covers the case where the guard below
        // skipped the save entirely.
        boolean savingSuccess = false; /** Ensure outside of try block. */

        if ((pl !=null) && (filename !=null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader replaces the field, but onDestroy leaves it alone while the status
            // is SAVING, so a save under way is not cancelled by destruction.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    savingSuccess = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                if (savingSuccess) {
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
            }
        }

        // This reaches both the skipped-guard case and the exception case, because savingSuccess
        // turns true only after save returns normally.
        if (!savingSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the name is committed to the same preferences file that
     * getStatus reads. commit writes synchronously on the worker thread, so a static query that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        {
            SharedPreferences prefs = getSharedPreferences("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putString("STATUS", status.name());
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers must call setStatus before this
     * method to report the right reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * True only while an EXPAND intent is running and has not yet reached a final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus state = getStatus(context);
        if (state == PlaylistStatus.EXPANDING) {
           result = true;
        }

        return result;
    }

    /**
     * An expansion counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    /**
     * An expansion counts as saving too, because it may end in a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left alone so the file can finish writing.
        // Otherwise an active read or write is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A pending or running expansion is cancelled regardless of the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Set only by EXPAND, and only when the intent asks for it and the filename is not the
        // empty string.
        boolean savePlaylistAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than one day are treated as STALE.
                long maxAgeMillis = intent.getLongExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !("".equals(filename))) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);

                    // Any one of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if ((!cancelled) && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist changes only on a successful load; a failed
                                // or stale load keeps the previous one.
                                currentPlaylist = pl;
                                intentPlaylistLoaded.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentPlaylistLoaded);
                            }
                        }
                        else {
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from this status: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentPlaylistNotLoaded.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.STATUS", status.name());
                            intentPlaylistNotLoaded.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(intentPlaylistNotLoaded);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or setPlaylist.
                // With none, it ends in ERROR_EXPANDING with no id.
                Playlist playlistToExpand = Podcast24237_PlaylistManager.getPlaylist();
                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    String playlistIdToExpand = playlistToExpand.id;
                    // An absent extra leaves a resource id of 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so the later savePlaylist call receives
                    // null and reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        if (intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false)) {
                            savePlaylistAfterExpanding = true;
                        }
                    }

                    // The service flag is checked once here, before the resources are read. A
                    // cancel that arrives during the build is caught through the expander instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the id and title, then copies description,
                                // image, author and category from the current playlist. Only the
                                // tracks come from the four resource arrays.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.category = playlistToExpand.category;

                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes priority over any playlist it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the save below,
                            // so getPlaylist then returns the new playlist.
                            currentPlaylist = expandedPlaylist;
                            intentPlaylistExpanded.putExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(intentPlaylistExpanded);
                        }

                        if (savePlaylistAfterExpanding) {
                            savePlaylist(Podcast24237_PlaylistManager.getPlaylist(), filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; this early call marks the state before
                // the playlist is fetched.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Podcast24237_PlaylistManager.getPlaylist(), intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.PlaylistManager.extra.FILENAME"));
            }
            else if ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is signalled through onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before the intent is queued. That is
     * how a CANCEL reaches work the worker thread is already doing. cancelled is never cleared on
     * this instance, so any LOAD or EXPAND it handles afterwards takes its cancelled branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && ("cloud.lornevia.quranghassanshorbajy.Podcast24237.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf stops the service once its queue drains. The CANCEL intent is still passed
            // to super, queued, and ignored by onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
