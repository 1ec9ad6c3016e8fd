/*
 * An IntentService that loads, expands, saves and cancels a shared playlist on its worker thread,
 * driven by action intents, and reports each outcome as a local broadcast. Progress is recorded
 * twice: in the volatile status field, which the broadcasts read, and in private SharedPreferences
 * under STATUS_KEY, which the static helpers such as isLoading read without needing a service
 * instance. The playlist that was loaded or expanded is kept in a static field. EXPAND and SAVE
 * read that field, so they find a playlist only after a successful LOAD or a call to
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread and sets flags that
 * the worker checks once a step ends.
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

public class Audioplayer_1626061099_5aa6bd0c65_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file whose single STATUS_KEY entry holds the name of
     * the last ExpandStatus set.
     */
    private static final String PREFS_DIR = "com.mivorio.dev341420.app412749.Audioplayer_1626061099_5aa6bd0c65.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Prefix shared by the action and broadcast names; getActionPrefix exposes it so receivers can
     * match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app412749.Audioplayer_1626061099_5aa6bd0c65.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These keys are read from incoming intents and also written into outgoing broadcasts;
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear in both.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing resets it to false.
     */
    private volatile boolean cancelled;
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    /**
     * The latest loader, created by loadPlaylist or by savePlaylist; a cancel or onDestroy marks
     * it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives this service instance and is shared with the static accessors below.
     */
    private static Playlist currentPlaylist = null;


    public Audioplayer_1626061099_5aa6bd0c65_PlaylistManager() {
        super("Audioplayer_1626061099_5aa6bd0c65_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted;
     * an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1626061099_5aa6bd0c65_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1626061099_5aa6bd0c65_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks report a
     * busy service during expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final ExpandStatus existingStatus = getStatus(contextWrapper);
        return existingStatus == ExpandStatus.LOADING || existingStatus == ExpandStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final ExpandStatus existingStatus = getStatus(contextWrapper);
        return existingStatus == ExpandStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not
     * the name of a constant.
     */
    static ExpandStatus getStatus(ContextWrapper contextWrapper) {
        ExpandStatus result = ExpandStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_DIR, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = ExpandStatus.valueOf(prefs.getString(STATUS_KEY, ExpandStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final ExpandStatus existingStatus = getStatus(contextWrapper);
        return existingStatus == ExpandStatus.SAVING || existingStatus == ExpandStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return Audioplayer_1626061099_5aa6bd0c65_PlaylistManager.ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, the loader is the one writing the file, so it is left running; an unfinished
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != ExpandStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread for each queued intent in turn, so the actions
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (one day) applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING, and the error broadcast carries
                // the filename as given.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel that arrives during the load wins over a loaded result, and so does a
                // leftover cancelled expander held by this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(ExpandStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // This broadcast also stores the playlist as the current one.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Carries the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks taken from
                // string-array resources named in the intent.
                setStatus(ExpandStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist orig = currentPlaylist;
                if (orig != null) {
                    final String playlistId = orig.id;
                    // Missing resource ids default to 0, which is not a valid resource, so
                    // getStringArray would throw for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is true and the filename is not
                    // empty; a null filename passes this test, so savePlaylist rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
                    if (cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    } else if (orig != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is seeded with the original's id and title, so the
                            // expanded playlist keeps the same identity.
                            expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copy the original's tracks so the expanded playlist starts
                            // with them.
                            expander.files = orig.files;
                            expander.titles = orig.titles;
                            expander.descriptions = orig.descriptions;
                            expander.trackTypes = orig.trackTypes;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel made while building takes priority over a built playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(ExpandStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(orig);
                        if (playlist != null) {
                            // The broadcast replaces currentPlaylist with the expanded playlist.
                            broadcastPlaylistExpanded(playlist);
                        }
                        // The save runs after the expanded broadcast, so status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(ExpandStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the intent being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the remaining work again.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded fully and is fresh enough; otherwise it returns
     * null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        ExpandStatus existingStatus;
        try {
            // Time is taken before the load, so the time spent loading is not counted in the
            // file's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is cancelled, this returns null and leaves the status unchanged. If
            // it errors without throwing, the status is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = now - loader.timestamp;
                // With maxAge 86400000 and a timestamp 90000000 ms before now, age 90000000 is
                // larger than maxAge, so the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE; maxAge 0 skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // playlist is too old
                    setStatus(ExpandStatus.STALE);
                    return result;
                }
                result = loader.toPlaylist(this);
                setStatus(ExpandStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } else if (loader.isFailed()) {
                setStatus(ExpandStatus.ERROR_LOADING);
            }
            return result;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND.
            existingStatus = ExpandStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            existingStatus = ExpandStatus.ERROR_LOADING;
        }

        setStatus(existingStatus);
        return result;
    }

    /**
     * Keeps the in-memory status used by broadcasts and the stored status read by the static
     * helpers in step.
     */
    private void setStatus(ExpandStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, ExpandStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_DIR, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows.
                edit.commit();
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; it replaces the loader field with a
     * loader that wraps the playlist for writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(ExpandStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(ExpandStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a bad argument or an IOException from the write.
        setStatus(ExpandStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Sets the static current playlist as a side effect, which EXPAND and SAVE rely on.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The status is always included; the filename and playlist id are added only when non-null, so
     * receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

}
