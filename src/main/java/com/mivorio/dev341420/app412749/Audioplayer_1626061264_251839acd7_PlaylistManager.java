/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action, and reports each outcome as a local broadcast. Progress
 * is kept as an ExpandStatus in a field and also in private SharedPreferences, so the static
 * isExpanding-style checks can read it from any Context without a service instance. A loaded or
 * expanded playlist goes into the static currentPlaylist, which the expand and save actions then
 * read, so a load or setCurrentPlaylist call has to come before them. Cancel intents are caught in
 * onStartCommand on the main thread, where they flag the running loader or builder.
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

public class Audioplayer_1626061264_251839acd7_PlaylistManager extends IntentService {
	static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_EXPAND_STATUS = "com.mivorio.dev341420.app412749"
					+ ".PlaylistManager.extra.STATUS";
	/**
	 * Age limit in milliseconds for ACTION_LOAD. A value of 0 or less turns the age check off, and
	 * an absent extra means one day.
	 */
	static final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev341420.app412749"
					+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only by ACTION_EXPAND, and forced to false when the filename extra is an empty string.
	 */
	static final String EXTRA_SAVE_PLAYLIST = "com.mivorio.dev341420.app412749"
					+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four track extras hold resource ids of string arrays, which ACTION_EXPAND reads with
	 * getIntExtra.
	 */
	static final String EXTRA_FILES = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES = "com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS = "com.mivorio.dev341420.app412749"
					+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES = "com.mivorio.dev341420.app412749"
					+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String ACTION_EXPAND = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7"
					+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7"
					+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7"
					+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7"
					+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.ERROR";
	private final static String SHARED_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7"
					+ ".PlaylistManager";
	private final static String SHARED_PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance and outlives the service. The loaded and expanded
	 * broadcasts and setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy mark them cancelled on the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and never reset for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, used for the status extra of the error and
	 * not-loaded broadcasts.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

	public Audioplayer_1626061264_251839acd7_PlaylistManager() {
		super("Audioplayer_1626061264_251839acd7_PlaylistManager");
	}

	/**
	 * Max age 0 disables the age check in loadPlaylist, so a file loaded through this intent is
	 * accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audioplayer_1626061264_251839acd7_PlaylistManager.ACTION_LOAD, null, context,
						Audioplayer_1626061264_251839acd7_PlaylistManager.class);
		intent.putExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_PLAYLIST_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. A cancelled load returns without touching status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// now is taken before load, so the time spent reading the file does not count toward
			// its age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(ExpandStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with the one-day default of 86400000 and a timestamp two days old, age is
			// 172800000, which is over the limit and gives STALE. A timestamp in the future makes
			// age negative and is also treated as STALE.
			long age = now - loader.timestamp;
			if (maxAgeMillisec > 0) {
				if (age < 0 || age > maxAgeMillisec) {
					// playlist is out of date
					setStatus(ExpandStatus.STALE);
					return null;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(ExpandStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(ExpandStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ExpandStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN if the key was never written. valueOf expects
	 * the stored text to be an ExpandStatus name, which is what saveStatus writes.
	 */
	static ExpandStatus getStatus(ContextWrapper context) {
		ExpandStatus status = ExpandStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
						Audioplayer_1626061264_251839acd7_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER,
						ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null
						&& sharedPreferences.contains(Audioplayer_1626061264_251839acd7_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER_STATUS)) {
			status = ExpandStatus
							.valueOf(sharedPreferences
											.getString(
															Audioplayer_1626061264_251839acd7_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER_STATUS,
															ExpandStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a new loader for writing. Keeping it in the loader field lets a cancel
	 * intent reach it, while onDestroy leaves it alone during SAVING. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(ExpandStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				loader.save(this, filename);
				setStatus(ExpandStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which every other route through this
				// method reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ExpandStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each status change goes through here, so the field and the persisted copy are updated
	 * together.
	 */
	private void setStatus(ExpandStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFS_PLAYLIST_MANAGER_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast
						.setAction(Audioplayer_1626061264_251839acd7_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
						filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit() writes synchronously, so getStatus callers see the new value as soon as setStatus
	 * returns.
	 */
	private void saveStatus(String prefsKey, ExpandStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(
						Audioplayer_1626061264_251839acd7_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER,
						ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(prefsKey, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which stage failed. The filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1626061264_251839acd7_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_EXPAND_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status, so they report the last state written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == ExpandStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ExpandStatus status = getStatus(context);
		return status == ExpandStatus.LOADING
						|| status == ExpandStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		ExpandStatus status = getStatus(context);
		return status == ExpandStatus.SAVING
						|| status == ExpandStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is not marked cancelled
		// here. A running or pending builder is cancelled whatever the status.
		if (status != ExpandStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still working on an earlier intent.
		if (intent != null
						&& Audioplayer_1626061264_251839acd7_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1626061264_251839acd7_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(ExpandStatus.LOADING);
				final String filename = intent
								.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// default maximum age: one day
				long maxAgeMillisec = intent.getLongExtra(
								EXTRA_PLAYLIST_MAX_AGE,
								86400000L);
				// An empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				// Checked after loadPlaylist because a cancelled load returns null with the status
				// still at LOADING. This turns it into CANCELLED_LOADING instead of a not-loaded
				// broadcast.
				if (cancelled
								|| (loader != null && loader
												.isCancelled())
								|| (builder != null && builder
												.isCancelled())) {
					setStatus(ExpandStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Broadcast the ID of the new playlist
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The not-loaded broadcast carries the current status: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (Audioplayer_1626061264_251839acd7_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(ExpandStatus.EXPANDING);
				Playlist loadedPlaylist = Audioplayer_1626061264_251839acd7_PlaylistManager.currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistId = loadedPlaylist.id;
				// When an extra is absent, getIntExtra returns 0, which is not a valid resource
				// id.
				int fileListId = intent.getIntExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_FILES, 0);
				int titleListId = intent.getIntExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_TITLES, 0);
				int descriptionListId = intent.getIntExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_DESCRIPTIONS, 0);
				int trackTypesListId = intent.getIntExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_TRACK_TYPES, 0);
				String filename = intent.getStringExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				// Only an empty filename forces this off. A missing filename keeps the flag as
				// sent, and savePlaylist then ends in ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(Audioplayer_1626061264_251839acd7_PlaylistManager.EXTRA_SAVE_PLAYLIST, false);
				Playlist expandedPlaylist = null;
				// cancelled is checked once here, before any resource arrays are read.
				if (cancelled) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					// If getResources returns null, expandedPlaylist stays null and the action
					// ends in ERROR_EXPANDING.
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(loadedPlaylist.id,
										loadedPlaylist.title);
						String[] fileList = resources
										.getStringArray(fileListId);
						String[] titleList = resources
										.getStringArray(titleListId);
						String[] descriptionList = resources
										.getStringArray(descriptionListId);
						String[] trackTypesList = resources
										.getStringArray(trackTypesListId);
						// Copy any existing tracks from the loaded playlist
						builder.files = loadedPlaylist.files;
						builder.titles = loadedPlaylist.titles;
						builder.descriptions = loadedPlaylist.descriptions;
						builder.trackTypes = loadedPlaylist.trackTypes;
						// TRACKS
						expandedPlaylist = builder.addTracks(fileList, titleList,
										descriptionList, trackTypesList).build();
					}
				}
				// A cancel that arrives during addTracks or build is seen here, and it takes
				// precedence over any result.
				if (builder != null && builder.isCancelled()) {
					// The builder was cancelled
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					// EXPANDED is set and broadcast before any save, so an optional save
					// afterwards moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(ExpandStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else if (Audioplayer_1626061264_251839acd7_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. If nothing was loaded or set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(ExpandStatus.SAVING);
				Playlist playlistToSave = Audioplayer_1626061264_251839acd7_PlaylistManager.currentPlaylist;
				String filename = intent
								.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (Audioplayer_1626061264_251839acd7_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1626061264_251839acd7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist
		// sees the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1626061264_251839acd7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_EXPAND_STATUS, status.name());
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1626061264_251839acd7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the loaded playlist with the expanded one for later EXPAND or SAVE actions.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
