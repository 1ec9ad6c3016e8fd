/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a saved playlist
 * from a file, extends the cached playlist with tracks from resource string arrays, and saves the
 * cached playlist to a file. Each outcome is reported through local broadcasts. Progress is kept
 * both in the volatile status field and in SharedPreferences, so the static helpers can read it
 * from any context. LOAD and EXPAND put their result in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or a setCurrentPlaylist call has to come first. CANCEL is acted on in
 * onStartCommand, which sets flags that the worker checks once loading or expanding has finished.
 */
package com.mivorio.dev341420.app412749;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1626060865_e8b81e76f7_PlaylistManager extends IntentService {

    /**
     * readStatus and persistStatus both open this preferences file, so the two names have to stay
     * identical.
     */
    private static final String PREFS_NAME = "com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager";

    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app412749.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * When this extra is missing, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS; createLoadIntent
     * always sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance for as long as the process lives. The worker
     * thread writes it on LOAD and EXPAND and reads it on EXPAND and SAVE, and other components
     * read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * onHandleIntent writes this on the worker thread, while onDestroy reads it on the main
     * thread.
     */
    private volatile ExpandStatus status;

    /**
     * The same field holds the loader for loading and the one for saving, so onDestroy and CANCEL
     * act on whichever was created last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by CANCEL on the main thread and never cleared in this class. Any LOAD or EXPAND this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1626060865_e8b81e76f7_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super(Audioplayer_1626060865_e8b81e76f7_PlaylistManager.class.getSimpleName());

        // This initial value is not persisted, so readStatus keeps returning whatever an earlier
        // run stored until the first setStatus.
        this.status = ExpandStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than a service instance. A status such as LOADING left
     * behind by a run that never finished still counts here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ExpandStatus playlistStatus = readStatus(context);
        return playlistStatus == ExpandStatus.LOADING || playlistStatus == ExpandStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ExpandStatus playlistStatus = readStatus(context);
        return playlistStatus == ExpandStatus.SAVING || playlistStatus == ExpandStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ExpandStatus.EXPANDING;
    }

    static ExpandStatus readStatus(ContextWrapper context) {
        ExpandStatus playlistStatus = ExpandStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws for any string that is not an ExpandStatus name. Values written by
            // persistStatus always come from name().
            playlistStatus = ExpandStatus.valueOf(prefs.getString(PREFS_STATUS, ExpandStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its save time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1626060865_e8b81e76f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so the file write is not marked
        // cancelled. The expander is cancelled whatever the status is.
        if (this.status != ExpandStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
            // from the moment a job starts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    // A null or empty filename skips loading. The error broadcast carries
                    // ERROR_LOADING and carries a filename only when it is not null.
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked only after loadPlaylist returns, so a playlist that did
                // load is thrown away here. By then loadPlaylist may already have set FRESH and
                // notified AudioService. An expander left from an earlier EXPAND on this instance
                // also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(ExpandStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // weak static data caching
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Status here was set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a cached playlist. Without one it ends with ERROR_EXPANDING and an
                // error broadcast that carries neither a filename nor an id.
                setStatus(ExpandStatus.EXPANDING);
                Playlist base = getCurrentPlaylist();
                Playlist playlist = null;
                if (base != null) {
                    final String playlistId = base.id;
                    // Each missing resource id comes back as 0, so the caller has to supply valid
                    // string-array ids for getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this check, so saveAfterExpanding is read.
                    // savePlaylist then rejects the null filename and sets ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that onDestroy and CANCEL can
                            // cancel it while addTracks and build run.
                            this.expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = this.expander;
                            // The base playlist's tracks are copied so the expanded playlist
                            // starts with them.
                            builder.files = base.files;
                            builder.titles = base.titles;
                            builder.descriptions = base.descriptions;
                            builder.trackTypes = base.trackTypes;
                            // The base tracks come first, and the tracks from the four resource
                            // arrays are added after them.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // If cancel was called during the build, the built playlist is dropped and
                    // only a cancellation error is broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(ExpandStatus.EXPANDED);
                        // AudioService is given the base playlist here, while the broadcast and
                        // the cache get the expanded one.
                        AudioService.onPlaylistExpanded(base);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // weak static data caching
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(ExpandStatus.SAVING);
                // Saves whatever playlist is cached. An empty cache leads to ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect even while the worker is busy with another job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service drops any jobs still waiting in the queue, including this
                // CANCEL intent, which onHandleIntent would ignore anyway.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first, then the value is persisted. Because commit is synchronous, other
     * components see the new status as soon as this returns.
     */
    private void setStatus(ExpandStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, ExpandStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included, while filename and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Fails on a null playlist, a null or empty filename, or an IOException. Each of these leads
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(ExpandStatus.SAVING);
            // The saving loader replaces the field, and onDestroy leaves it alone because the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(ExpandStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ExpandStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or an unchanged status when the loader reports
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader is made for each call and stored in the field so that CANCEL can mark it.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The cutoff is taken before loading, so the time the load takes does not add to the
            // playlist's age.
            final long modifiedCutoffTimestamp = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is cancelled but has not failed, no branch sets a status, so LOADING
            // stays and null is returned. The caller then finds the loader cancelled.
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long playlistAge = modifiedCutoffTimestamp - loader.timestamp;
                // maxAge 0 or less disables the check. A future save time counts as
                // stale. Example: maxAge 86400000 and a file saved 90000000 ms before the
                // cutoff gives STALE.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(ExpandStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(ExpandStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(ExpandStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(ExpandStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_LOADING);
        }
        return playlist;
    }

}
