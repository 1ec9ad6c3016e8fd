/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records an ExpandStatus in a
 * volatile field and in private SharedPreferences, so the static helpers such as isLoading and
 * isSaving can read progress without a service instance. The loaded or expanded playlist lives in
 * a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first for
 * them to succeed. CANCEL is handled in onStartCommand on the main thread, which flags the running
 * loader and builder, and onHandleIntent checks those flags once its work returns.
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

public class Audioplayer_1626061181_c34dbab976_PlaylistManager extends IntentService
{
  /**
   * Actions this service accepts; onHandleIntent dispatches on them, and CANCEL is also checked in
   * onStartCommand.
   */
  private static final String ACTION_LOAD     = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE     = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND   = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL   = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.CANCEL";

  /**
   * Actions of the outgoing broadcasts, all sent through LocalBroadcastManager, so only receivers
   * in this app process get them.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED  = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED  = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_ERROR   = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app412749.PlaylistManager.";
  private static final String EXTRA_FILE_NAME  = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Ids of string-array resources read during EXPAND; a missing extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Carries status.name() on the error and not-loaded broadcasts.
   */
  static final String EXTRA_STATUS   = EXTRA_PREFIX + "extra.STATUS";

  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Static, so it outlives a single service instance; written by LOAD and EXPAND and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  private static final String TAG = Audioplayer_1626061181_c34dbab976_PlaylistManager.class.getSimpleName();
  /**
   * SharedPreferences file that holds the status under KEY_STATUS; getPrefix returns this name
   * followed by a dot.
   */
  private static final String PREFS_FILE = "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  public static String getPrefix()
  {
    return PREFS_FILE + ".";
  }

  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
   */
  private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
   * worker uses them; savePlaylist also stores its saving loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by CANCEL in onStartCommand and never reset, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  public Audioplayer_1626061181_c34dbab976_PlaylistManager()
  {
    // TAG becomes the name of the IntentService worker thread.
    super(TAG);
  }

  /**
   * Puts a max age of 0, which turns the age check off; an intent that lacks this extra gets a
   * one-day limit in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context tContext, String tFileName)
  {
    Intent result = new Intent(ACTION_LOAD, null, tContext, Audioplayer_1626061181_c34dbab976_PlaylistManager.class);
    result.putExtra(EXTRA_FILE_NAME, tFileName);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Indicates no max age.
    return result;
  }

  /**
   * Returns null unless the load succeeded and the file is within the age limit. On null the
   * status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader was cancelled.
   */
  private Playlist loadPlaylist(String tFileName, long tMaxAgeMillisecs)
  {
    Playlist result = null;

    // A new loader on each call, kept in the field so that CANCEL and onDestroy can reach it while
    // load is running.
    loader = new Playlist.PlaylistLoader();

    try
    {
      // The time is taken before loading, so the load's own duration does not add to the computed
      // age.
      long loadingTime = System.currentTimeMillis();

      loader.load(this, tFileName);

      if (!loader.isCancelled() && !loader.isFailed())
      {
        // Check max age.
        long ageMillisecs = loadingTime - loader.timestamp;
        // A max age of zero or less skips the check. A negative age means the file is dated in
        // the future and also counts as stale. With a one-day limit of 86,400,000 ms, a file
        // saved 90,000,000 ms earlier is stale.
        if (tMaxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > tMaxAgeMillisecs))
        {
          setStatus(ExpandStatus.STALE);
        }
        else
        {
          // The playlist is converted only when fresh, and AudioService is told before
          // onHandleIntent broadcasts.
          result = loader.toPlaylist(this);

          setStatus(ExpandStatus.FRESH);

          AudioService.onPlaylistLoaded(result);
        }
      }
      else if (loader.isFailed())
      {
        setStatus(ExpandStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException tEx1)
    {
      setStatus(ExpandStatus.NOT_FOUND);
    }
    catch (IOException tEx2)
    {
      tEx2.printStackTrace();
      setStatus(ExpandStatus.ERROR_LOADING);
    }
    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent is handled, so every send method can use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not an ExpandStatus name.
   */
  static ExpandStatus readStatus(ContextWrapper tContext)
  {
    ExpandStatus result = ExpandStatus.UNKNOWN;
    // The same file that putStatus writes, so a status written by the service can be read by any
    // component.
    SharedPreferences settings = tContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(KEY_STATUS))
    {
      result = ExpandStatus.valueOf(settings.getString(KEY_STATUS, ExpandStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * commit() writes synchronously on the worker thread, so a readStatus right afterwards sees the
   * new value; its boolean result is ignored.
   */
  private void putStatus(String tName, ExpandStatus tValue)
  {
    SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor edit = settings.edit();
      if (edit != null)
      {
        edit.putString(tName, tValue.name());
        edit.commit();
      }
    }
  }

  private void setStatus(ExpandStatus tStatus)
  {
    status = tStatus;
    putStatus(KEY_STATUS, tStatus);
  }

  /**
   * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during an
   * expand.
   */
  static boolean isLoading(ContextWrapper tContext)
  {
    ExpandStatus status = readStatus(tContext);
    return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper tContext)
  {
    ExpandStatus status = readStatus(tContext);
    return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist tPlaylist)
  {
    currentPlaylist = tPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper tContext)
  {
    return (readStatus(tContext) == ExpandStatus.EXPANDING);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader field holds the saving loader, so it is left to finish
    // rather than cancelled.
    if (status != ExpandStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent tIntent)
  {
    if (tIntent != null)
    {
      final String action = tIntent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the file name is checked, so even a bad request shows LOADING
        // briefly.
        setStatus(ExpandStatus.LOADING);

        final String fileName = tIntent.getStringExtra(EXTRA_FILE_NAME);
        // With no extra the limit is one day, 86,400,000 ms; createLoadIntent always sends 0,
        // which means no limit.
        final long maxAgeMillisecs = tIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // Default to 1 day

        if (fileName == null || "".equals(fileName))
        {
          setStatus(ExpandStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

          // Checked after loadPlaylist returns, so a cancel that arrived during the load replaces
          // whatever status loadPlaylist set, even FRESH.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(ExpandStatus.CANCELLED_LOADING);
            sendErrorBroadcast(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Kept so that a later EXPAND or SAVE works on this playlist.
              currentPlaylist = playlist;

              broadcast.putExtra(EXTRA_FILE_NAME, fileName);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE_NAME, fileName);

            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        Playlist resultPlaylist = null;
        String playlistId = null;

        // Stored first, so isLoading and isSaving both report true for the whole expand.
        setStatus(ExpandStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(ExpandStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
        else
        {
          playlistId = playlist.id;
          // A missing extra gives 0, which is not a valid resource id, so getStringArray would
          // throw for it.
          int filesResId = tIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = tIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = tIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = tIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFileName = tIntent.getStringExtra(EXTRA_FILE_NAME);
          // A null name gives "".equals(null) false, so the flag alone decides, and savePlaylist
          // then reports ERROR_SAVING; an empty name never saves.
          boolean saveAfterExpand = !"".equals(saveFileName) && tIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel queued before this intent stops the expand before any resource is read.
          if (cancelled)
          {
            setStatus(ExpandStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field so CANCEL can reach it; it is seeded with the current lists,
              // then the four resource arrays are passed to addTracks.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

              String[] expandedFiles = resources.getStringArray(filesResId);
              String[] expandedTitles = resources.getStringArray(titlesResId);
              String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
              String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
              expander.files = playlist.files;
              expander.descriptions = playlist.descriptions;
              expander.titles = playlist.titles;
              expander.trackTypes = playlist.trackTypes;
              resultPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
            }
          }

          // Checked after build, so a cancel during the build overrides a result that was
          // produced.
          if (expander != null && expander.isCancelled())
          {
            setStatus(ExpandStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (resultPlaylist != null)
          {
            setStatus(ExpandStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (resultPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced by the expanded list, so a later SAVE writes the expanded tracks.
              currentPlaylist = resultPlaylist;

              broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

              broadcastManager.sendBroadcast(broadcast);
            }

            // Now save the playlist if required.
            if (saveAfterExpand)
            {
              // Runs on the same worker thread, moving the status from EXPANDED to SAVING, then
              // SAVED or ERROR_SAVING.
              savePlaylist(resultPlaylist, saveFileName);
            }
          }
          else
          {
            setStatus(ExpandStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(ExpandStatus.SAVING);

        // With no current playlist, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String fileName = tIntent.getStringExtra(EXTRA_FILE_NAME);
        savePlaylist(playlist, fileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // No-op.
      }
    }
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty name fails without touching the file.
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(ExpandStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
    }
    else
    {
      setStatus(ExpandStatus.SAVING);

      // Replaces the loader field, and because the status is SAVING onDestroy leaves this loader
      // alone.
      loader = new Playlist.PlaylistLoader(playlist);

      try
      {
        loader.save(this, fileName);

        setStatus(ExpandStatus.SAVED);

        sendSavedBroadcast(fileName);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(ExpandStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
      }
    }
  }

  /**
   * Reports the status set most recently; file name and playlist id are added only when non-null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    {
      broadcast.putExtra(EXTRA_FILE_NAME, fileName);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendSavedBroadcast(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILE_NAME, fileName);

    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent tIntent, int tFlags, int tStartId)
  {
    // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
    // while onHandleIntent is still busy; super still queues it, and there it does nothing.
    if (tIntent != null)
    {
      final String action = tIntent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // The flags above are set before the stop, so onDestroy and any running work already see
        // them.
        stopSelf();
      }
    }
    return super.onStartCommand(tIntent, tFlags, tStartId);
  }
}
