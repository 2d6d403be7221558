/*
 * Runs playlist requests one at a time on an IntentService worker thread. LOAD reads a saved
 * playlist and accepts it only when it is not older than a maximum age; EXPAND appends tracks from
 * string-array resources to the current playlist; SAVE writes the current playlist to a file. The
 * current playlist lives in a static field, and each step of a request is recorded through
 * setStatus, both in a field and in shared preferences. Outcomes go out as local broadcasts, and a
 * CANCEL intent sets flags from the main thread that the worker checks between steps.
 */
package did.chicapps.cnco;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import did.chicapps.cnco.Playlist.PlaylistExpander;
import did.chicapps.cnco.Playlist.PlaylistExpander.ExpandState;
import did.chicapps.cnco.Playlist.PlaylistFile;
import did.chicapps.cnco.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Cancel requests are handled in onStartCommand rather than waiting in the IntentService queue, so
 * they can reach a load or expansion that is already running.
 */
public class PlaylistManager extends IntentService {

    /**
     * This is static so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file of the latest load or save; each request replaces it, and a cancel marks whichever
     * file is held here.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by EXPAND and kept across later requests, so a cancelled expander also makes a
     * later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel in onStartCommand. LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which the system calls before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service carrying the given file name.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 means the saved file is never treated as stale. An intent without
        // this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Receivers can match any broadcast of this service by this prefix followed by broadcast. and
     * the event name.
     */
    public static String getActionPrefix() {
        return GLOBAL_ACTION_PREFIX;
    }

    /**
     * Actions and broadcasts share this prefix, while extras use the separate PRIVATE_DOMAIN
     * prefix.
     */
    protected static final String GLOBAL_ACTION_PREFIX = "did.chicapps.cnco.Audioplayer_1592325347_d11be45dd4.PlaylistManager.";
    protected static final String ACTION_LOAD = GLOBAL_ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = GLOBAL_ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = GLOBAL_ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = GLOBAL_ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_DOMAIN = GLOBAL_ACTION_PREFIX + "broadcast.";
    protected static final String BROADCAST_ERROR = BROADCAST_DOMAIN + "ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_DOMAIN + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_DOMAIN +
            "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_DOMAIN + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_DOMAIN + "PLAYLIST_SAVED";
    protected static final String PRIVATE_DOMAIN = "did.chicapps.cnco.PlaylistManager.";
    protected static final String EXTRA_FILENAME = PRIVATE_DOMAIN + "extra.FILENAME";
    protected static final String EXTRA_STATUS = PRIVATE_DOMAIN + "extra.STATUS";
    protected static final String EXTRA_FILES_RES_ID = PRIVATE_DOMAIN + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = PRIVATE_DOMAIN + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = PRIVATE_DOMAIN + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = PRIVATE_DOMAIN + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID = PRIVATE_DOMAIN + "extra.PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = PRIVATE_DOMAIN + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = PRIVATE_DOMAIN + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the playlist only when it was read and is fresh. Every other outcome returns null
     * with the reason left in status, and AudioService learns of a fresh playlist before the
     * caller makes it current.
     */
    private Playlist loadPlaylist(final String fileName, final long fileMaxAge) {
        Playlist playlist = null;
        // The file is stored in the field before loading so that a cancel arriving meanwhile can
        // mark it as cancelled.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began. A timestamp in the future gives a negative age, which also counts as
                // stale. For example, with a maximum of 86,400,000 ms and a file written
                // 172,800,000 ms earlier, the status becomes STALE and null is returned.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // When the file is cancelled or FAILED, the status stays LOADING and null is
                // returned.
                if (!playlistFile.isCancelled() && playlistFile.state != FileState.FAILED) {
                    final long age = now - playlistFile.timestamp;
                    // a non-positive maximum age means the file never gets stale
                    if (fileMaxAge > 0 && (age < 0 || age > fileMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to stay before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called. The field is static,
     * so it outlasts a destroyed service for as long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static final String PLAYLIST_MANAGER_PREFS = "did.chicapps.cnco.Audioplayer_1592325347_d11be45dd4.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * The status is kept in shared preferences so other components can query it without a
     * reference to this service. valueOf throws on any string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN when no status has ever been stored.
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            rv = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    /**
     * Each of these reads the stored value again, so they reflect the latest setStatus of any
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the error status before calling
     * this.
     */
    private void broadcastError(final String fileName, final String currentPlaylistId) {
        // The optional extras are added only when known, so receivers have to allow for their
        // absence.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status the caller set just before, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(final String statusPrefName, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPrefName, playlistStatus.name());
                // commit writes synchronously, so a readStatus right after setStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The field is written first, so broadcastError in this instance reads the new value; the
     * preference follows for readStatus.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus(STATUS_PREF, playlistStatus);
    }

    /**
     * Always ends with a broadcast: PLAYLIST_SAVED on success, or ERROR with the status
     * ERROR_SAVING otherwise.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        // A missing playlist or a null or empty file name fails with ERROR_SAVING instead of
        // attempting a write.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null file name is left out of the broadcast, so receivers then get no FILENAME
            // extra.
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The PlaylistFile shares the playlist's track list, which save only reads.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // PlaylistFile.save never checks for cancellation, so a cancel that arrives
                    // now doesn't stop the write.
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is not marked cancelled; only a pending or running file is, and only
        // outside SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == FileState.PENDING || playlistFile.state == FileState.RUNNING)) {
            playlistFile.state = FileState.CANCELLED;
        }
        // Only an expander that is still pending or running is cancelled here, unlike the cancel
        // in onStartCommand, which also marks a finished expander.
        if (playlistExpander != null && (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            // Breaking out of this labeled block ends handling of the intent once an error has
            // been broadcast.
            intent_actions:
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long fileMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty file name fails before any file is opened.
                    broadcastError(fileName, null);
                    break intent_actions;
                }
                // After this call the status is FRESH, STALE, NOT_FOUND, ERROR_LOADING or still
                // LOADING, and the checks below may override it.
                Playlist playlist = loadPlaylist(fileName, fileMaxAge);
                // The flag is checked before the file's own state, so a load that finished fresh
                // still reports CANCELLED_LOADING. AudioService has already been told about that
                // playlist, but it never becomes current.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    break intent_actions;
                }
                // A file cancelled mid-load reports CANCELLED_LOADING rather than
                // PLAYLIST_NOT_LOADED.
                if ((playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    break intent_actions;
                }
                if (playlist != null) {
                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist get the loaded one.
                    PlaylistManager.setCurrentPlaylist(playlist);
                    // Receivers get both the file name and the id of the playlist that is now
                    // current.
                    sendIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(sendIntent);
                } else {
                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING
                    // when the file failed without an exception.
                    sendIntent.putExtra(EXTRA_STATUS, status.name());
                    sendIntent.putExtra(EXTRA_FILENAME, fileName);
                    // The file name lets a receiver retry or fall back for that file, for example
                    // after STALE.
                    broadcastManager.sendBroadcast(sendIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before any check, so isExpanding and isSavingOrExpanding
                // turn true at once.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = PlaylistManager.getCurrentPlaylist();
                // Expanding works only on the current playlist, so a LOAD or an earlier EXPAND
                // must have succeeded first.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    break intent_actions;
                }
                // The id is captured before expanding so that error broadcasts name the playlist
                // that was being expanded.
                final String currentPlaylistId = playlist.id;
                // Each id defaults to 0, which is not a valid resource id, and getStringArray then
                // throws Resources.NotFoundException. All four extras are therefore required.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name with the flag set still reaches
                // savePlaylist and ends in ERROR_SAVING.
                final boolean saveFileAfterExpanding = !"".equals(fileName) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                // The flag is checked once, before expanding; a cancel that arrives later reaches
                // the expander instead and is caught below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The broadcast names the playlist that was not expanded through its id.
                    broadcastError(null, playlist.id);
                    break intent_actions;
                } else {
                    final Resources resources = getResources();
                    if (playlist != null && resources != null) {
                        // Each request gets a new expander that starts from the current tracks and
                        // is stored in the field first, so a cancel can reach it.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.tracks);
                        if (playlistExpander != null) {
                            final String[] playlistFiles = resources.getStringArray(filesResId);
                            final String[] playlistTitles = resources.getStringArray(titlesResId);
                            final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] tracksTypes = resources.getStringArray(trackTypesResId);
                            // Title, description, track index and position are copied so the
                            // expanded playlist keeps the current track and position.
                            playlistExpander.title = playlist.title;
                            playlistExpander.description = playlist.description;
                            playlistExpander.currentTrackIndex = playlist.currentTrackIndex;
                            playlistExpander.currentPosition = playlist.currentPosition;
                            // New tracks go after the existing ones, so the track index still
                            // points at the same track: tracks a, b with index 1, given the files
                            // b, c, become a, b, c with index 1 still on b.
                            newPlaylist = playlistExpander.addTracks(playlistFiles, playlistTitles,
                                    playlistDescriptions, tracksTypes).build();
                        }
                    }
                }
                // A cancel arriving during addTracks or build overrides any result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    break intent_actions;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the expanded playlist before it becomes current and
                    // before the broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with loading, the playlist is replaced before the broadcast.
                    PlaylistManager.setCurrentPlaylist(newPlaylist);
                    sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(sendIntent);
                    // Saving happens only after the expanded playlist has become current and been
                    // announced.
                    if (saveFileAfterExpanding) {
                        // savePlaylist moves the status on to SAVING, then to SAVED or
                        // ERROR_SAVING, so after an expand with saving the stored status no longer
                        // reads EXPANDED.
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    // Reached when no playlist was built and no cancel was seen.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist, so isSavingOrExpanding is true
                // from the start of the request.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current. With none loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore this action
            }
        }
    }
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every other action goes straight on to the worker queue without being looked at here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never reset, so every intent this instance handles afterwards is
            // reported as cancelled.
            cancelled = true;
            if (playlistFile != null) {
                // Marking the file lets a running load stop after its read; a file that is being
                // saved is marked as well, though save never checks the mark.
                playlistFile.state = FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                // cancel sets CANCELLED whatever the expander's state, so even a finished expander
                // left from an earlier request is marked.
                playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service; work that is already running ends at
            // its next cancellation check.
            stopSelf();
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
