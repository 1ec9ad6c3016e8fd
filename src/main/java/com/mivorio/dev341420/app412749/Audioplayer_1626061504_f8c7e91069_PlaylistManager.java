/*
 * Loads a playlist file, expands it with tracks from four string-array resources and saves it,
 * reporting each outcome through local broadcasts. Each step sets a status that is kept both in a
 * field and in shared preferences, so other components can query it through the static helpers
 * without a service instance. The current playlist sits in a static field shared across instances.
 * EXPAND and SAVE work on whatever LOAD or setLoadedPlaylist left there, so one of those must come
 * first. CANCEL is intercepted in onStartCommand on the main thread, where it sets flags that the
 * worker thread checks.
 */
package com.mivorio.dev341420.app412749;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app412749.Playlist.PlaylistBuilder;
import com.mivorio.dev341420.app412749.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev341420.app412749.ExpandStatus.*;

public class Audioplayer_1626061504_f8c7e91069_PlaylistManager
        extends IntentService {
    /*
    Here we define whole package of actions that will be processed within the service.
    Each action is handled on the IntentService worker thread.
     */

    private static final String PACKAGE_PREFIX = "com.mivorio.dev341420.app412749.";
    private static final String BASE_CLASS_PREFIX = "Audioplayer_1626061504_f8c7e91069.";
    private static final String CLASS_NAME = "PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX+BASE_CLASS_PREFIX+CLASS_NAME+".";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    /**
     * Same string as ACTION_PREFIX without the trailing dot; the status is stored under KEY_STATUS
     * in this preferences file.
     */
    private static final String PREF_NAME = PACKAGE_PREFIX+BASE_CLASS_PREFIX+CLASS_NAME;
    private static final String KEY_STATUS = "STATUS";

    /*
    FILENAME : name of the playlist file.
    This is mandatory when loading playlist, and it is the target file when saving.
     */
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX+CLASS_NAME+".extra.";
    /**
     * Extra keys use PACKAGE_PREFIX+CLASS_NAME without BASE_CLASS_PREFIX, unlike actions and
     * broadcasts, so intents built elsewhere must use these exact keys.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

    // EXTRA_PLAYLIST_ID: used only for broadcasting purposes
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    /*
    MAX_AGE_MILLISECS: it's the optional maximum age of the loaded playlist; if it is older than
    allowed, it will not be considered as valid.
    0 means the playlist never expires.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

    /*
    SAVE_AFTER_EXPANDING: if set to "true", we will try to save the playlist to FILENAME after expanding it.
    */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    /*
    FILES_RES_ID,TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID are the
    references to 4 string-array resources that are used to expand the loaded playlist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";


    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX+BASE_CLASS_PREFIX+CLASS_NAME+".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    /*
    these id are broadcast to indicate processing status
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * Static, so the playlist outlives a single intent and service instance within the process; it
     * is null until a LOAD succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onDestroy,
     * hence volatile.
     */
    private volatile ExpandStatus status;
    /**
     * Replaced by each load or save; CANCEL and onDestroy act on whichever instance is current.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading, EXPAND before building.
     */
    private volatile boolean cancelled;

    /**
     * Builds an intent for this service to perform action LOAD of the given file,
     * with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1626061504_f8c7e91069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passed explicitly because onHandleIntent defaults a missing max age to one day; 0
        // disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    public Audioplayer_1626061504_f8c7e91069_PlaylistManager() {
        super("Audioplayer_1626061504_f8c7e91069_PlaylistManager");
        status = UNKNOWN;
    }

    /**
     * Returns the playlist or null and leaves status FRESH, STALE, NOT_FOUND or ERROR_LOADING. If
     * the loader ends cancelled without failing, it returns null and leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        Playlist result = null;
        try {
            // Taken before the load, so time spent reading the file is not added to the playlist's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                /* check age of loaded playlist against the current time */
                long age = now - loader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age
                // above maxAge, so STALE. A timestamp later than now (negative age) is rejected
                // too. maxAge 0 skips both tests.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(STALE);
                    // the loaded playlist is too old
                    return result;
                }
                result = loader.toPlaylist(this);
                setStatus(FRESH);
                // Only a fresh playlist is reported to AudioService; the static loadedPlaylist is
                // set later by onHandleIntent.
                AudioService.onPlaylistLoaded(result);
            } else if (loader.isFailed()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Must be caught before IOException, of which it is a subclass.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return result;
    }

    static ExpandStatus readStatus(ContextWrapper context) {
        ExpandStatus result = UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not an
                // ExpandStatus constant name.
                result = ExpandStatus.valueOf(sp.getString(KEY_STATUS, UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1626061504_f8c7e91069_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename==null
                || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(SAVING);
            // The new loader replaces the field, and onDestroy leaves it alone while status is
            // SAVING.
            loader = playlist != null ? new PlaylistLoader(playlist) : null;
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay equal.
     */
    private void setStatus(ExpandStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
    }

    private void putStatus(String key, ExpandStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which step failed; filename and
        // playlist id are added only when non-null.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ExpandStatus status = readStatus(context);
        return status==LOADING || status==EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ExpandStatus status = readStatus(context);
        return status==SAVING || status==EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left as is, so destroying the service does not mark the save
        // as cancelled.
        if ( status != SAVING ) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age is one day (24*60*60*1000 = 86,400,000 ms).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);
                if ( filename == null || ( "".equals(filename) ))  {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist result = loadPlaylist(filename,maxAge);
                    // Checked after loading, so a cancellation overrides even a successful result;
                    // an expander left cancelled by an earlier EXPAND in this instance also
                    // counts.
                    if (cancelled || (loader!=null && loader.isCancelled())
                            || (expander!=null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on success, so later EXPAND and SAVE intents use this
                            // playlist.
                            loadedPlaylist = result;
                            resultIntent.putExtra(EXTRA_FILENAME,filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist is STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(EXPANDING);
                // Read once into a local, so a later change to the static field does not affect
                // this expansion.
                Playlist playlistToExpand = loadedPlaylist;
                if ( playlistToExpand!=null) {
                    playlistId = playlistToExpand.id;
                    // All four ids are needed: a missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and !"".equals(null) is true, so with the flag
                    // set the save still runs and ends in ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        /* build the expanded playlist from the loaded one and the string-array resources */
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the loaded playlist's id and title and its
                            // existing track arrays, then addTracks receives the resource arrays
                            // in files, titles, descriptions, types order.
                            expander = new PlaylistBuilder(playlistToExpand.id,playlistToExpand.title);
                            String[] additionalFiles =
                                    resources.getStringArray(filesResId);
                            String[] additionalTitles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.files = playlistToExpand.files;
                            expander.titles = playlistToExpand.titles;
                            expander.descriptions = playlistToExpand.descriptions;
                            expander.trackTypes = playlistToExpand.trackTypes;
                            result = expander.addTracks(
                                            additionalFiles,
                                            additionalTitles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                    // A cancelled builder takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expansion, since
                        // loadedPlaylist is replaced by result only afterwards.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Runs after the expanded broadcast, so receivers see EXPANDED before
                        // SAVED or the save error.
                        if (saveAfterExpand) {
                            savePlaylist(result,filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    // Reached when nothing is loaded, so the error broadcast has no playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /*
                this action is for saving the currently loadedPlaylist
                 */
                setStatus(SAVING);
                // The static playlist may be null, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( (action!=null) && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null ) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and, if it reaches onHandleIntent, does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
