/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The one playlist these jobs share is
 * held in a static field. Every status change goes through setStatus, which writes both the
 * volatile field and SharedPreferences, so the static helpers such as readStatus can answer from
 * any component through a ContextWrapper. LOAD accepts a file only if it is young enough, EXPAND
 * needs a playlist already in memory and appends tracks from four string-array resources, and SAVE
 * writes the in-memory playlist. Cancelling is handled in onStartCommand on the main thread, which
 * flags the running loader or builder, and the worker checks those flags once its job returns.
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

public class Audioplayer_1626061392_c51c4ea9c0_PlaylistManager extends IntentService {

    /**
     * The same string is the prefix of every action and broadcast name and also the
     * SharedPreferences file name used by saveStatus and readStatus.
     */
    private static final String ACTION_NAME_PREFIX =
            "com.mivorio.dev341420.app412749.Audioplayer_1626061392_c51c4ea9c0." + "PlaylistManager";
    private static final String
  PREFERENCES_NAME = ACTION_NAME_PREFIX,
  ACTION_LOAD = ACTION_NAME_PREFIX + ".action.LOAD",
  ACTION_EXPAND = ACTION_NAME_PREFIX + ".action.EXPAND",
  ACTION_SAVE = ACTION_NAME_PREFIX + ".action.SAVE",
  ACTION_CANCEL = ACTION_NAME_PREFIX + ".action.CANCEL",
  BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_NAME_PREFIX + ".broadcast.PLAYLIST_LOADED",
  BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_NAME_PREFIX + ".broadcast.PLAYLIST_SAVED",
  BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_NAME_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
  BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_NAME_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
  BROADCAST_ACTION_ERROR = ACTION_NAME_PREFIX + ".broadcast.ERROR",
    EXTRA_FILENAME = "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME",
  EXTRA_MAX_AGE = "com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS",
  EXTRA_FILES_RES_ID =
   "com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID",
  EXTRA_TITLES_RES_ID =
   "com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID",
  EXTRA_DESCRIPTIONS_RES_ID =
   "com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
  EXTRA_TRACK_TYPES_RES_ID =
   "com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID",
  EXTRA_SAVE_AFTER_EXPAND =
   "com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
  EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app412749.PlaylistManager.extra.PLAYLIST_ID",
  EXTRA_STATUS = "com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS",
  KEY_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

  /**
   * These hold the most recent job so that onStartCommand and onDestroy can cancel it from the
   * main thread while onHandleIntent is still running it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so a loaded or expanded playlist outlives this service instance and stays visible to
   * getCurrentPlaylist and setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;

  /**
   * Adds a trailing dot, so the result prefixes both the ".action." and ".broadcast." names.
   */
  public static String getActionPrefix() {
    return ACTION_NAME_PREFIX + ".";
  }

  public Audioplayer_1626061392_c51c4ea9c0_PlaylistManager() {
    super("Audioplayer_1626061392_c51c4ea9c0_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During SAVING the loader wraps the playlist being written, so it is left alone, while a
    // pending or running load is flagged to stop.
    if(status != ExpandStatus.SAVING && loader != null)
      if( loader.isPending() || loader.isRunning() )
        // flag the loader so that it stops its current work
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if( expander != null )
      if( expander.isRunning() || expander.isPending()  )
        expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Cancel is handled here because onStartCommand runs at once on the main thread, while
      // onHandleIntent would queue it behind the very job it has to stop.
      if( ACTION_CANCEL.equals(intent.getAction()) ) {
        cancelled = true;
        if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if( expander != null ) expander.cancel();
        stopSelf();
      }
    }

    // The superclass queues every intent for onHandleIntent, cancel intents included, and those
    // match none of its branches.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ( ACTION_LOAD.equals(action) ) {
        setStatus(ExpandStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
         86400000L);

        // A missing or empty filename ends the request with ERROR_LOADING before any loader is
        // created.
        if (filename == null || "".equals(filename)) {
          setStatus(ExpandStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist result = loadPlaylist(filename, maxAge);

        // Cancellation is checked after the load returns, since the loader may have stopped
        // partway, and a non-null result is then dropped.
        if (cancelled || loader != null && loader.isCancelled()
         || expander != null && expander.isCancelled()) {
          setStatus(ExpandStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result carries the status set in loadPlaylist (STALE, NOT_FOUND or
        // ERROR_LOADING), so receivers can tell these cases apart.
        if (result == null) {
          final Intent response = new Intent();
          response.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
          response.addCategory(Intent.CATEGORY_DEFAULT);
          response.putExtra(EXTRA_STATUS, status.name());
          response.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(response);
          return;
        }

        if (result != null) {
          final Intent response = new Intent();
          response.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
          response.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast goes out, so a receiver calling
          // getCurrentPlaylist sees the new one.
          currentPlaylist = result;
          response.putExtra(EXTRA_FILENAME, filename);
          response.putExtra(EXTRA_PLAYLIST_ID, result.id);
          broadcastManager.sendBroadcast(response);
        }

      } else if ( ACTION_SAVE.equals(action) ) {
        setStatus(ExpandStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is in memory, and savePlaylist turns a null playlist or filename
        // into ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
     
      } else if ( ACTION_EXPAND.equals(action) ) {
        setStatus(ExpandStatus.EXPANDING);
        // A local copy of the reference keeps this expansion on one playlist even if
        // setCurrentPlaylist replaces the field meanwhile.
        final Playlist source = currentPlaylist;
        if( source == null ) {
          setStatus(ExpandStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist result = null;
        final String sourcePlaylistId = source.id;

        // Each id defaults to 0, which getStringArray rejects with Resources.NotFoundException, so
        // callers must supply all four.
        final int[] resIds =
         { intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
           intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
           intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0),
           intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) 
          };

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off the save, and a null one still reaches savePlaylist, which
        // reports ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(filename)? false 
         : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

        if (cancelled) {
          setStatus(ExpandStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
          return;
        } else if( source != null ) {
          final Resources res = getResources();
          if( res != null ) {
            // The builder is stored in the field before it runs, so a cancel on the main thread
            // can reach it.
            expander = new Playlist.PlaylistBuilder(source.id, source.title);

              String []files = res.getStringArray(resIds[0]);
              String []titles = res.getStringArray(resIds[1]);
              String []descriptions = res.getStringArray(resIds[2]);
              String []trackTypes = res.getStringArray(resIds[3]);

            // The builder is seeded with the source's own lists before addTracks receives the
            // resource arrays.
            final Playlist.PlaylistBuilder builder = expander;
            builder.files = source.files;
            builder.titles = source.titles;
            builder.descriptions = source.descriptions;
            builder.trackTypes = source.trackTypes;
              result = builder.addTracks(files, titles, descriptions, trackTypes)
               .build();
          }
        }
        // A cancel that arrived while tracks were being built discards the result and reports
        // CANCELLED_EXPANDING.
        if( expander != null && expander.isCancelled() ) {
          setStatus(ExpandStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
          return;
        }
        if( result != null ) {
          setStatus(ExpandStatus.EXPANDED);

          // AudioService is told before the broadcast and is passed the source playlist.
          AudioService.onPlaylistExpanded(source);

          if (result != null) {
            final Intent response = new Intent();
            response.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = result;
            response.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(response);
          }
          // The save runs after the EXPANDED broadcast, so receivers get that before the SAVED or
          // error broadcast.
          if(saveAfterExpanding) {
            savePlaylist(result, filename);
          }
        }
        else {
          setStatus(ExpandStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
      }
    }
  }

  /**
   * Returns the loaded playlist only when it is fresh and the load neither failed nor was
   * cancelled, and otherwise returns null after setting a status for the reason.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();
    try {
      // The time is read before loading, so the age is measured from the start of the load.
      final long time = System.currentTimeMillis();
      loader.load(this, filename);

      if( !loader.isCancelled() && !loader.isFailed() ) {
        long age = time - loader.timestamp;
        // maxAge <= 0 means no limit. A negative age counts as stale. Example: with maxAge
        // 86400000 and timestamp 90000000 ms before time, the age exceeds maxAge and the
        // status becomes STALE.
        if( maxAge <= 0 || age >= 0 && age <= maxAge ) {
          result = loader.toPlaylist(this);
          setStatus(ExpandStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
        }
        else setStatus(ExpandStatus.STALE);
      }
      else if( loader.isFailed() ) setStatus(ExpandStatus.ERROR_LOADING);
    }
    catch( final FileNotFoundException fnfex ) {
      // This catch has to come before the IOException one because FileNotFoundException is a
      // subclass of it.
      setStatus(ExpandStatus.NOT_FOUND);
    }
    catch( final IOException ioex ) {
      ioex.printStackTrace();
      setStatus(ExpandStatus.ERROR_LOADING);
    }
    return result;
  }

  /**
   * Wraps the playlist in a new loader held in the field, and with status SAVING, onDestroy leaves
   * that loader running.
   */
  private void savePlaylist(final Playlist source, final String filename) {
    if( source == null || filename == null || "".equals(filename)) {
      setStatus(ExpandStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(ExpandStatus.SAVING);
    loader = new Playlist.PlaylistLoader(source);
    try {
      loader.save(this, filename);
      setStatus(ExpandStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(ExpandStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this sees the new value.
   */
  private void setStatus(final ExpandStatus statusIn) {
    status = statusIn;
    saveStatus(KEY_STATUS, statusIn);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent response = new Intent();
    response.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(response);
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent response = new Intent();
    response.setAction(BROADCAST_ACTION_ERROR);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers get the current status name, plus the filename and playlist id when they are
    // known.
    response.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) response.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null) response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(response);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void saveStatus(final String key, final ExpandStatus status) {
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if( preferences != null ) {
      final SharedPreferences.Editor editor = preferences.edit();
      if( editor != null ) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status rather than the field, so it works without a service instance and
   * reflects the last status written.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    boolean result = false;

    final ExpandStatus status = readStatus(contextWrapper);
    result = status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
    return result;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    boolean result = false;

    final ExpandStatus status = readStatus(contextWrapper);
    result = status == ExpandStatus.EXPANDING;
    return result;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    boolean result = false;
    final ExpandStatus status = readStatus(contextWrapper);
    result = status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
    return result;
  }

  /**
   * Returns UNKNOWN when no status has been stored, and valueOf throws IllegalArgumentException if
   * the stored name matches no ExpandStatus constant.
   */
  static ExpandStatus readStatus(final ContextWrapper contextWrapper) {
    ExpandStatus result = ExpandStatus.UNKNOWN;
    final SharedPreferences preferences =
     contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if( preferences != null  && preferences.contains(KEY_STATUS) ) {
      final String statusIn = preferences.getString(KEY_STATUS, ExpandStatus.UNKNOWN.name());
      result = ExpandStatus.valueOf(statusIn);
    }
    return result;
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1626061392_c51c4ea9c0_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the file whatever its age.
    result.putExtra(EXTRA_MAX_AGE, 0L);
    return result;
  }
}
