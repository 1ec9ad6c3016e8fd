/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is tracked as an ExpandStatus held in a volatile field and also written to private
 * shared preferences, so other components can read it through the static helpers. A load reads a
 * file through a PlaylistLoader and accepts it only if its timestamp is within the allowed age;
 * broadcastLoaded then makes it the static shared playlist. An expand takes that shared playlist,
 * adds tracks from four resource string arrays, replaces the shared playlist with the result and
 * can save it afterwards. A cancel intent is caught in onStartCommand, ahead of the queue, so it
 * can mark the running loader or builder and stop the service.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1626060172_966a81a8db_PlaylistManager extends IntentService {

	/**
	 * The action strings select the branch taken in onHandleIntent; of these, only the load intent
	 * has a factory method here.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app412749.Audioplayer_1626060172_966a81a8db.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app412749.Audioplayer_1626060172_966a81a8db.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app412749.Audioplayer_1626060172_966a81a8db.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app412749.Audioplayer_1626060172_966a81a8db.PlaylistManager.action.CANCEL";
	/**
	 * These extras carry resource ids of string arrays; an id missing from the intent reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS"; 
	/**
	 * Maximum accepted playlist age in milliseconds; a load intent without it falls back to one
	 * day, 24*60*60*1000 = 86,400,000.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev341420.app412749.Audioplayer_1626060172_966a81a8db.PlaylistManager.broadcast";
	private static final String PREFS_PREFIX = "com.mivorio.dev341420.app412749.Audioplayer_1626060172_966a81a8db.PlaylistManager";
	/**
	 * Key under which the current status name is stored in the PREFS_PREFIX preferences file.
	 */
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager lbm;
	/**
	 * Static, so the playlist outlives a single service instance; it is set by broadcastLoaded,
	 * broadcastExpanded and setSharedPlaylist, and is the input of expand and save.
	 */
	private static Playlist active = null;
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent on the main thread and read by the load and expand branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader or builder currently in use, kept in fields so a cancel arriving on another
	 * thread can mark it; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1626060172_966a81a8db_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works without a running service; gives
	 * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
	 * string names no constant.
	 */
	static ExpandStatus readStatus(ContextWrapper context) {
		ExpandStatus result = ExpandStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = ExpandStatus.valueOf(prefs.getString(PREFS_STATUS,
						ExpandStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == ExpandStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		ExpandStatus status = readStatus(ctx);
		return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFS_PREFIX + ".";
	}
	
    public Audioplayer_1626060172_966a81a8db_PlaylistManager() {
        super("Audioplayer_1626060172_966a81a8db_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        lbm =LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader is the one writing the file, so it is left alone; a pending or
    	// running builder is cancelled either way.
    	if (status != ExpandStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning())
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning())
    			expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * Each change is written through with commit, which blocks the worker until the value is
	 * stored, so readStatus elsewhere sees it at once.
	 */
	private void setStatus(ExpandStatus status) {
		this.status = status;
    	saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(String name, ExpandStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_PREFIX, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(name, status.name());
    			editor.commit();
    		}
    	}
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                	setStatus(ExpandStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist result = loadPlaylist(filename, max_age);
                	// A cancel flag or a cancelled loader or builder wins over any result, even a
                	// loaded playlist, which loadPlaylist may already have passed to AudioService.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(ExpandStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (result != null) {
                		broadcastLoaded(filename, result);
                	} else {
                		// With a null result and no cancel, loadPlaylist has already set STALE,
                		// NOT_FOUND or ERROR_LOADING, and that name goes out in the broadcast.
                		broadcastNotLoaded(filename);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(ExpandStatus.EXPANDING);
            	Resources res;
            	Playlist result = null;
            	// Expansion works only on a playlist already shared by an earlier load, expand or
            	// setSharedPlaylist.
            	Playlist orig = active;
            	if (orig == null) {
            		setStatus(ExpandStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String id = orig.id;
            	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag and a filename that is not empty; a null filename passes
            	// this test and savePlaylist then ends with ERROR_SAVING.
            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
            	if (cancelled) {
            		setStatus(ExpandStatus.CANCELLED_EXPANDING);
                	broadcastError(null, orig.id);
                	return;
            	} else if (orig != null && (res = getResources()) != null) {
                	expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
	            	String[] files = res.getStringArray(filesId);
	            	String[] titles = res.getStringArray(titlesId);
	            	String[] descriptions = res.getStringArray(descriptionsId);
	            	String[] trackTypes = res.getStringArray(trackTypesId);
	                // The builder is seeded with the original's track arrays before addTracks, so
	                // the result is built from the existing tracks together with the resource
	                // tracks.
	                expander.files = orig.files;
	            	expander.titles = orig.titles;
	            	expander.descriptions = orig.descriptions;
	            	expander.trackTypes = orig.trackTypes;
	            	result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            	}
            	// A cancel during addTracks or build takes priority over a result.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(ExpandStatus.CANCELLED_EXPANDING);
                	broadcastError(null, id);
            	} else if (result != null) {
                	setStatus(ExpandStatus.EXPANDED);
            		// AudioService is given the original playlist, then the broadcast makes the
            		// expanded one shared; saving comes last, so EXPANDED is followed by SAVING
            		// and then SAVED or ERROR_SAVING.
            		AudioService.onPlaylistExpanded(orig);
            		broadcastExpanded(result);
	               	if (save)
	               		savePlaylist(result, filename);
            	} else {
                	setStatus(ExpandStatus.ERROR_EXPANDING);
                	broadcastError(null, id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
              	setStatus(ExpandStatus.SAVING);
            	// Saves whatever is shared now; a null playlist or a missing filename ends in
            	// ERROR_SAVING and an error broadcast.
            	Playlist p = active;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
              	savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
           	}
        }
    }
	
	/**
	 * Returns a playlist only when it loads and is fresh enough; otherwise it returns null with
	 * the reason left in the status. The age is measured from the time taken before loading: with
	 * max_age 86,400,000 and a timestamp 90,000,000 ms earlier, the status is STALE. A timestamp
	 * in the future gives a negative age and is also STALE unless max_age is zero or less.
	 */
	private Playlist loadPlaylist(final String filename, long max_age) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A loader cancelled without failing leaves the status at LOADING, and the caller
			// reports the cancel.
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				// a max age of zero or less accepts a playlist of any age
				if (max_age <= 0 || (age >= 0 && age <= max_age)) {
					playlist = loader.toPlaylist(this);
					setStatus(ExpandStatus.FRESH);
		            AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(ExpandStatus.STALE);
			} else if (loader.isFailed())
				setStatus(ExpandStatus.ERROR_LOADING);
		} catch (FileNotFoundException n) {
			setStatus(ExpandStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ExpandStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ExpandStatus.ERROR_SAVING);
		   	broadcastError(filename, null);
		} else {
			setStatus(ExpandStatus.SAVING);
			// Storing the save loader in the field lets onDestroy see it, and onDestroy leaves it
			// unmarked while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
                setStatus(ExpandStatus.SAVED);
               	broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_SAVING);
               	broadcastError(filename, null);
			}
		}
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent my_intent = new Intent();
			my_intent.setAction(BROADCAST_PREFIX + ".PLAYLIST_LOADED");
			my_intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so receivers calling
			// getSharedPlaylist get the new one.
			active = playlist;
			my_intent.putExtra(EXTRA_FILENAME, filename);
			my_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			lbm.sendBroadcast(my_intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		Intent my_intent = new Intent();
		my_intent.setAction(BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
		my_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
		my_intent.putExtra(EXTRA_STATUS, status.name());
		my_intent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(my_intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent my_intent = new Intent();
			my_intent.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
			my_intent.addCategory(Intent.CATEGORY_DEFAULT);
			active = playlist;
			my_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			lbm.sendBroadcast(my_intent);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent my_intent = new Intent();
		my_intent.setAction(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
		my_intent.addCategory(Intent.CATEGORY_DEFAULT);
		my_intent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(my_intent);
	}

	/**
	 * The status is always included; the filename and playlist id extras are added only when not
	 * null.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		Intent my_intent = new Intent();
		my_intent.setAction(BROADCAST_PREFIX + ".ERROR");
		my_intent.addCategory(Intent.CATEGORY_DEFAULT);
		my_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			my_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			my_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		lbm.sendBroadcast(my_intent);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must act here on the calling thread, because onHandleIntent takes intents one
            // at a time and would reach a queued cancel only after the work it should stop; super
            // still queues it, where that branch does nothing.
            if (ACTION_CANCEL.equals(action)) { // special handling for cancel because of single thread
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
                // stopSelf() without a start id asks the service to stop regardless of intents
                // still queued; onDestroy then cancels again unless a save is running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	static Playlist getSharedPlaylist() {
		return active;
	}

	static void setSharedPlaylist(Playlist playlist) {
		active = playlist;
	}

}
