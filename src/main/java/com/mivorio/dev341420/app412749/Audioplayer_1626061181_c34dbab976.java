package com.mivorio.dev341420.app412749;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Clicks on the control buttons come to onClick because onCreate registers this activity on each
 * of them. The playlist adapter calls back into onItemClick and onCreateItemContextMenu because
 * refreshList passes this activity to it as both the item-click and the context-menu listener.
 */
public class Audioplayer_1626061181_c34dbab976 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Passed to cacheService.switchTo in cacheConnection, always before CACHE_FILENAME is loaded,
     * so the cache records are read into and written to the store this name selects.
     */
    private static final String AUDIO_CACHE_PATH = "audio_cache.dat";
    /**
     * Dialog ids for showDialog and removeDialog. They must stay distinct, as onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Loaded into the cache service with loadIfNotMissing right after the switch. The sync pass
     * that follows works on whatever records this file brings in.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1626061181_c34dbab976_cache.dat";

    /**
     * Returned as the activity type by getActivityTypeForAnalytics. getEventName lowercases it, so
     * this value also fixes the event name.
     */
    private static final String STAT_GROUP_AUDIO = "Audio";
    /**
     * Used only as the first half of the playlist id that onCreate and expandPlaylist both build.
     * For example it gives the id "Audioplayer_1626061181_c34dbab976/playlist_0". Changing it
     * changes that id in both places at once.
     */
    private static final String STAT_SCREEN_NAME = "Audioplayer_1626061181_c34dbab976";

    /**
     * Kept outside the 1 to 3 range of the permission request codes.
     */
    private static final int REQUEST_PERMISSION_FROM_SETTINGS = 50;

    // Permission request codes, also used as pending ringtone request types
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three codes must stay distinct from each other and from
     * REQUEST_PERMISSION_FROM_SETTINGS. Both setRingtoneWithPermission and
     * onRequestPermissionsResult map each code to one RingtoneManager type through a switch, and
     * the same number is stored in pendingType.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int GROUP_CONTEXT_MENU_SHARE = 4;
    /**
     * The menu groups only need to differ from one another, because onContextItemSelected picks
     * the action by group id while the item id carries the row. The value 5 is not used by any
     * group.
     */
    private static final int GROUP_CONTEXT_MENU_INFO = 6;
    /**
     * The cache and player groups start at 11. GROUP_CONTEXT_MENU_INFO is tested before the switch
     * in onContextItemSelected, and every other group has its own case there.
     */
    private static final int GROUP_CACHE_AUTOPLAY_DOWNLOAD = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_NEW_TRACK = 14;
    private static final int GROUP_PLAY_IN_PLAYER = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP_IN_PLAYER = 17;
    private static final int GROUP_RESET_TRACK_IN_PLAYER = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    private static boolean warningShown = true;
    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last real background colour given to onToolbarSwatchReady. The same colour is
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle. It outlives the title view, which onStop
     * drops, and it is compared with the no_track string in updateControls and in the Stopped and
     * NOW_PLAYING_TEXT handlers to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Between onStop and the next
     * connection it therefore still holds the last service, and isPlayingPlaylist and the menu
     * actions go on using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it is already true while the connection
     * is still on its way. onServiceConnected and onServiceDisconnected keep it in step after
     * that.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again from onStop on. Every use checks it, and the
     * download and delete menu actions fall back to intents sent to AudioCacheService when it is
     * null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate, because onStart and onStop register and unregister all
     * three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one task is referenced here. A new one starts each time the cache service connects,
     * and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated together with the track-info dialog in onCreateDialog. onPrepareDialog fills its
     * child views each time the dialog shows, and onSaveInstanceState reads the scroll offset from
     * it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it while the
     * dialog is open, and onPrepareDialog applies it. showTrackInfo and prepareTrackInfoDialog
     * reset it to 0 so a new dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's content. fillTrackInfo writes them,
     * onPrepareDialog reads them, and each one is saved and restored under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. The info menu action sets it, and it is cleared once the
     * lookup ends or is cancelled. While it is non-null it is saved with the instance state, so a
     * recreated screen shows the progress dialog again and restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Holds whichever of MetadataTask, AssetInfoLoader or UrlInfoLoader onPrepareDialog started.
     * It is kept so that the progress dialog's cancel listener, cancelTrackInfo and onDestroy can
     * cancel that loader.
     */
    InfoLoader infoLoader;
    /**
     * Declared volatile, so a read on any thread sees the latest write. It is restored from the
     * saved state in onCreate, and a uri equal to it does not count as new in isNewUri.
     */
    volatile String lastBadUri;
    /**
     * True when the resource arrays need the playlist manager to turn them into a playlist. It
     * chooses between loading and building in onCreate, and it gates saving in onStop and the
     * status checks in onRestart. It is also saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh action. It is null before the menu is built and null when the
     * menu has no refresh entry, which is why expandRefreshItem and collapseRefreshItem both check
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Holds a request to show refresh progress that was made before refreshItem existed. It is
     * saved with the instance state, so a recreated screen shows the progress again once its menu
     * is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. On a fresh start it follows
     * playlistExpandable, and on recreation it comes back from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
     * dialog views only while it is set, and it is saved under "ShowingTrackInfo" so the dialog
     * comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's playlist, or after
     * a manager broadcast hands this one over, it can be the very object the service holds, so
     * index and mode changes made here reach the player too.
     */
    private Playlist currentPlaylist;
    private CacheHandle cacheHandle;
    /**
     * View lookups are cached. Each is found on first use, onStop drops titleView and seekBar, and
     * playTrack drops titleView, so those two are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset until onCreate picks the default source.
     */
    int sourceId = -1;
    /**
     * -1 in pendingType and pendingIndex means no sound request is waiting for a permission.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value that is used only until applyThemeColors runs from onCreate. From then on
     * both colours come from the theme or from the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set only in onServiceConnected, and cleared in onServiceDisconnected and onStop. Together
     * with bindRequested it stops onStart and playTrack from binding a second time.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * The four enable flags start true and nothing in this class changes them. The context menu
     * therefore always offers notification sound, alarm sound and share, and it offers ringtone on
     * devices with telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True makes onCreateOptionsMenu show the share action in the toolbar with its icon. False
     * removes the share entry from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * The visibility that the next blink tick applies. restartBlink forces the view visible but
     * leaves this flag as it is.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * -1 means no track was requested through the launching intent's AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Both the bind in onStart and the one in playTrack use this connection, and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // audioService may still be null after this line, which is why the blink check and the
            // reconciliation below both test it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            playerBound = true;
            // Runs before the playlists are reconciled, so it compares against this screen's
            // playlist as it stands. When playTrack starts a track below, it refreshes the
            // controls again.
            updateControls();
            // A player already paused on this screen's playlist starts the blink at once. While
            // the screen is running, the Paused broadcast does the same.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }
            // Reconciles the two playlists. If the service holds a matching non-empty playlist,
            // the service's instance is adopted, which keeps its current index and state. If it
            // holds none or an empty one, this screen's playlist is handed over. If it holds a
            // different non-empty playlist, the service is left alone.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                {
                    if (currentPlaylist.matches(playlist))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // index and mode changes made on either side are seen by both.
                        currentPlaylist = playlist;
                        // Every hand-over in this class resets trackIndex to 0 and, in most
                        // places, turns autoplay off. The track to play is always sent separately
                        // through the TRACK_INDEX extra.
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted object as well, so the list shows
                        // the same instance the service now holds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack request from the launching intent wins over
                // autoPlayFirst. Both flags are cleared afterwards, so the request runs once,
                // whichever of this callback or refreshList gets there first.
                if (autoPlayTrack >= 0)
                {
                    // This will reset playlist
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // This will reset playlist
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs whether or not a playlist exists, so the shuffle and repeat icons show the
            // saved modes as soon as the player connects.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its last value until a new
            // connection replaces it or onDestroy clears it.
            playerBound = false;
        }
    };

    /**
     * The cache service is switched to AUDIO_CACHE_PATH before this screen's cache file is loaded,
     * so records land in the right store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo(AUDIO_CACHE_PATH);
            cacheService.loadIfNotMissing(CACHE_FILENAME);
            // The sync pass needs the records that loadIfNotMissing just brought in, so it starts
            // only after that call. Its activity field is set before execute because
            // doInBackground reads it straight away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1626061181_c34dbab976.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheHandle belongs to the bound cache service and is dropped with it.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Blinks the current time while paused
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        // Each run flips the current-time label between visible and hidden, so two runs make one
        // blink. The tick does nothing until the label has been looked up.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The view's visibility is set first and the flag flipped after. restartBlink
                // forces the view visible again when the blink stops.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second. It posts itself again only while playing, so it ends by
     * itself on pause or stop. A position of -1 means unknown and shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The position goes to the bar unchanged, so it has to be in the same unit as
                    // getDuration, which updateControls set as the bar's maximum. TimeFormat
                    // formats both values the same way.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        // The bar clamps the -1 to its lower end.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The repost goes through the seek bar's own queue, so each update runs on
                        // the UI thread together with the bar it changes.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The title gets the non-empty extras in brackets. For example album "A", artist "B", year
     * "1999" give "Song (A, B, 1999)", and only a year gives "Song (1999)". Without a title only
     * the uri is used, and the extras are ignored.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String info = trackTitle + " (";
                    // Only the first extra present comes without a leading comma. For example with
                    // only artist "B" and year "1999" the text becomes "Song (B, 1999)".
                    if (hasAlbum)
                    {
                        info += album;
                        if (hasArtist)
                        {
                            info += ", " + artist;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        info += artist;
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }
                    trackTitle = info + ")";
                }
                // For Shoutcast items the stream uri follows the title after a space, so the
                // shared text can be opened.
                if (item.isRemote())
                {
                    result = trackTitle;
                    // trackTitle is never empty on this path, so a space always separates the
                    // title from the stream uri.
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
                else
                {
                    result = trackTitle;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        // The result goes through the listening_to format. It stays empty for a null item or one
        // with neither title nor uri, so the caller's fallback text applies.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Records the request in pendingType and pendingIndex before anything else, because the
     * rationale dialog and the permission callback finish it later. The type (1 to 3) doubles as
     * the permission request code that onRequestPermissionsResult switches on.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingType = type;
        pendingIndex = position;
        // Only the storage permission is checked here. The write-settings permission was checked
        // earlier, in onContextItemSelected or in onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial a confirm dialog explains the request first. Only its
            // positive button goes on to ask. Any other button, or cancelling, clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingType is passed as the request code, so the result lands
                                // in the matching REQUEST_SET_* case.
                                ActivityCompat.requestPermissions(Audioplayer_1626061181_c34dbab976.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            }
                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // When there is no rationale to show, the system dialog is asked for directly.
            // pendingType and pendingIndex stay set, so onRequestPermissionsResult can finish the
            // request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // The permission is already held, so the sound is set at once and the pending request is
        // cleared. An unknown type sets nothing.
        switch (type)
        {
            case REQUEST_SET_RINGTONE:
            {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * maxAge is in milliseconds and travels in the MAX_AGE_MILLISECS extra. The result arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxAge)
    {
        // This method, expandPlaylist and savePlaylist all pass the same playlist file name, so
        // the three manager actions work on one file.
        Intent intent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.LOAD", null, this, Audioplayer_1626061181_c34dbab976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626061181_c34dbab976_playlist.json");
        // For example onCreate passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, on a fresh
        // start, and 0 when the screen is recreated. onRestart passes the same one-day value.
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Loader callbacks land here. The UI work is posted to the handler, which belongs to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing infoLoader first stops the progress dialog's cancel listener from cancelling a
        // load that has already finished. Clearing pendingItem keeps onSaveInstanceState from
        // storing it for a reload.
        infoLoader = null;
        pendingItem = null;
        // handler is final and created when the activity is constructed, so this test always
        // passes.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove getting track info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // fillTrackInfo runs inside the posted runnable on the main thread, so the
                    // trackInfo fields change only on the thread where onPrepareDialog reads them.
                    fillTrackInfo(item, info);

                    // Always scroll to top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the views from the trackInfo
                    // fields set just above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by identity and counts as no metadata, like null.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastDescription;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            // With a song title the title becomes, for example, "Title", a blank line, then
            // "Song". Without one it is the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate. A serverStatus
            // of 0 is the only value shown as offline.
            shoutcastDescription = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }
        trackInfoShoutcast = shoutcastDescription;
        // Artist, album and year are always blanked, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not from the metadata, so it appears for Shoutcast
        // and non-Shoutcast items alike.
        trackInfoDescription = item.description;
    }

    /**
     * Ends the track-info lookup. The loader has usually finished, and cancelling it then does
     * nothing.
     */
    void cancelTrackInfo()
    {
        // The same cancel and clear that the progress dialog's cancel listener does, but here
        // pendingItem is cleared even when no loader is held.
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
    }

    /**
     * Missing tags come back as null; the dialog shows them as empty.
     */
    void formatTrackInfo()
    {
        // Each field becomes an empty string when null and is trimmed otherwise. A title built
        // with blank lines between its parts keeps those inner newlines and loses only the
        // whitespace at its ends.
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle.trim() : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist.trim() : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum.trim() : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear.trim() : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast.trim() : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : "";
    }

    /**
     * Resets the scroll the same way showTrackInfo does, so a dialog prepared through this call
     * opens at the top of its description.
     */
    void prepareTrackInfoDialog()
    {
        // Always scroll to top
        trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only recolours the icon and keeps whatever drawable is already set.
                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Any other mode is drawn like SEQUENTIAL, with the plain shuffle drawable in the
                // inactive colour.
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
     * reshuffled only when its items differ from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }
        // If the service holds the very object in currentPlaylist, both blocks act on that one
        // object, so its mode is set twice.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = true;

                // See if playlist has been changed
                if (currentPlaylist != null)
                {
                    if (playlist.hasSameItems(currentPlaylist))
                    {
                        reshuffle = false;
                    }
                }
                if (reshuffle)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved to the shared preference file, so getShuffleMode returns the new mode straight
        // away and the options menu's check mark follows it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name. getSavedShuffleMode reads it back with valueOf, so renaming
                // a ShuffleMode constant makes a stored value throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, here the UI thread, and its
                // boolean result is not checked.
                editor.commit();
            }
        }
        // A null or empty message means a silent change, which the options-menu paths use.
        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the
                    // plain repeat drawable and differ only in colour, inactive for OFF and active
                    // for ALL_TRACKS.
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ScreenUtils.resolveColorAttr(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(themeColor);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode through its setter, while the playlist field is written directly.
     * The name is stored under "REPEAT_MODE" for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // getSavedRepeatMode reads this value back with valueOf, so the stored text is the
                // constant's name, such as ONE_TRACK, and renaming a constant makes that stored
                // value throw.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    /**
     * Back and a touch outside the dialog reach cancelListener rather than okListener, so each
     * caller clears its pending state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is given for both buttons, which is why every caller switches on which
        // button was pressed.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this screen's playlist. Exactly one of the two buttons is
     * visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean canPause = playing && isPlayingPlaylist();
        // The buttons are cached after the first lookup, and onCreate has usually set them
        // already.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(canPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(canPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a missing cache service and for a null or empty file name.
     */
    private boolean cacheFileExists(String filename)
    {
        // The cache service supplies the path for the given name. CacheSyncTask passes each
        // record's fromUri, so a record counts as stored only while that file is present.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * A null uri never counts as new. lastBadUri is restored in onCreate.
     */
    private boolean isNewUri(String uri)
    {
        boolean result = false;
        if (uri != null)
        {
            // equals is called on the non-null uri, so a null lastBadUri simply makes every
            // non-null uri count as new.
            if (!uri.equals(lastBadUri))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * The write-settings permission has no runtime dialog. The user is sent to the system settings
     * page for this package and comes back through onActivityResult.
     */
    private void requestWriteSettings(int type, int index)
    {
        // The request is stored before the dialog opens, because onActivityResult replays it from
        // these two fields once the settings screen closes.
        pendingType = type;
        pendingIndex = index;
        String requestText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestText, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here rather than read from the context,
                        // so it must equal the application id for the settings page to open on
                        // this app.
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev341420.app412749"));
                        // Request code 50 is outside the 1 to 3 range used for permission
                        // requests, so the two paths cannot be mistaken for each other.
                        startActivityForResult(requestIntent, REQUEST_PERMISSION_FROM_SETTINGS);
                        return;
                    }
                    default:
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the current track where possible
    private void updateServicePlaylist(Playlist playlist)
    {
        // Does nothing until the service is bound. The PLAYLIST_LOADED and PLAYLIST_EXPANDED
        // handlers also set the service playlist directly afterwards when it was playing this
        // screen.
        if (audioService != null && playlist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.init();
                // When the service already holds the very object in currentPlaylist, the index
                // search is skipped and only the player state is carried over.
                if (!oldPlaylist.isSameInstance(currentPlaylist))
                {
                    // A service playing an unrelated playlist keeps it. The early return also
                    // skips setPlaylist below.
                    if (!oldPlaylist.matches(playlist))
                    {
                        return;
                    }
                    // Keeps the service's index only while it still points at the track the
                    // service is actually playing. Otherwise the new list is searched, first for
                    // the same item and then for the same uri.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        // Look for the audio player's current item in the new playlist
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            // The same item is looked for first, so an item that moved from row 2
                            // to row 5 gives 5. indexOfUri is the fallback when only the uri still
                            // matches.
                            oldIndex = playlist.indexOf(oldItem);
                            if (oldIndex == -1)
                            {
                                oldIndex = playlist.indexOfUri(oldItem.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    // When the track is not found (-1), the new playlist keeps whatever current
                    // index it already had.
                    if (playlist.isValidIndex(oldIndex))
                    {
                        playlist.setCurrentIndex(oldIndex);
                    }
                }
                // The new playlist takes the service's player state, so the list shows playing or
                // paused on the right row.
                playlist.playerState = audioService.getPlayerState();
            }
            // When the service had no playlist at all, the new one is handed over without any
            // index search and without copying the player state.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour was supplied and the colour is taken from the toolbar_theme attribute.
     * When that attribute is missing, activeColor keeps its earlier value.
     */
    private void applyThemeColors(int secondaryColor)
    {
        // onCreate passes -1. onToolbarSwatchReady passes the swatch's text colour, which can
        // itself be -1 and then takes this theme branch.
        if (secondaryColor == -1)
        {
            int resId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                secondaryColor = ScreenUtils.getPrimaryColor(ScreenUtils.createThemedContext(this, resId));
                activeColor = secondaryColor;
            }
        }
        else
        {
            activeColor = secondaryColor;
        }
        // The inactive colour is worked out from the active one, or equals it when there is no
        // toolbar theme.
        inactiveColor = activeColor;
        // The attribute is looked up a second time, so even a colour supplied by the caller gets a
        // derived inactive shade whenever a toolbar theme exists.
        int resId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ScreenUtils.getSecondaryColor(ScreenUtils.createThemedContext(this, resId), activeColor);
        }

        // Update any controls
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackInfo = (TextView) findViewById(R.id.track_title);
        if (trackInfo != null)
        {
            trackInfo.setTextColor(activeColor);
        }
        TextView timePlayed = (TextView) findViewById(R.id.time_current);
        if (timePlayed != null)
        {
            timePlayed.setTextColor(activeColor);
        }
        playIcon = (ImageView) findViewById(R.id.prev);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.next);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLength = (TextView) findViewById(R.id.time_total);
        if (trackLength != null)
        {
            trackLength.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony when the type is a ringtone. Each failure ends in a long toast.
     * The copying itself runs in SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type)
    {
        // Proceed only if external storage is available
        if (hasExternalStorage())
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                // isValidIndex guards getItem, so any position outside the list ends in the
                // could-not-get-item toast further down.
                if (currentPlaylist.isValidIndex(position))
                {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null)
                {
                    // Stream cannot be used as a ringtone
                    if (item.source.isLive())
                    {
                        // getRingtoneName turns the RingtoneManager type into the sound's display
                        // name, so the toast says which kind of sound could not be set.
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony can still take notification and alarm sounds. Only
                    // the ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder goes along with the item, so the service can resolve an
                    // asset path the same way onPrepareDialog does.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                String text = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                return;
            }
            String text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneName(type));
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The local index is moved even when nothing is played. Playback starts only when the adapter
     * has an item at position and the service is bound. Callers pass list positions, so these must
     * line up with playlist indexes.
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }
        // recyclerView is used without a null check, so this must only run after onCreate has
        // found the list view.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            // The whole playlist is handed over on every play, which is what the callers' "This
            // will reset playlist" notes refer to.
            audioService.setPlaylist(currentPlaylist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            // The action and the class both come from the bound service, so the intent reaches the
            // same service the activity is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track is chosen by the TRACK_INDEX extra, which is the list position. It is not
            // trackIndex, which was just set to 0.
            intent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // This branch runs only if the service was unbound after the null check above. The
            // bind uses the play intent, and the controls are refreshed from onServiceConnected.
            if (!playerBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * For example "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return STAT_GROUP_AUDIO.toLowerCase() + "_event";
    }

    /**
     * type must be one of the three RingtoneManager constants. Any other value throws
     * IllegalArgumentException, including from the error toasts in setRingtone.
     */
    private String getRingtoneName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing. It is saved with the instance state and
     * compared with the no_track string elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The playlist settings are handed to the manager through a static pending playlist, which
     * must be set before the service starts. The resource arrays and the file name must match
     * those used in onCreate and savePlaylist.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1626061181_c34dbab976_PlaylistManager.class);

        // Unlike onCreate, the builder is not given the resource arrays here. The arrays travel to
        // the manager as intent extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key as in onCreate, so an expanded playlist replaces the resource-built one as
        // the same list.
        builder.id = STAT_SCREEN_NAME + "/" + "playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The modes come from the saved preferences, so an expanded playlist starts with the
        // user's current shuffle and repeat choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audioplayer_1626061181_c34dbab976_PlaylistManager.setCurrentPlaylist(builder.build());

        // Expand a local playlist
        expandPlaylistIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1626061181_c34dbab976_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1626061181_c34dbab976_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1626061181_c34dbab976_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1626061181_c34dbab976_track_types);

        expandPlaylistIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626061181_c34dbab976_playlist.json");
        // The manager saves the result itself, so the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        expandPlaylistIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // Progress stays shown until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING.
        expandRefreshItem();
    }

    /**
     * On the first call this creates the adapter, with this activity as both the click and the
     * context-menu listener. Later calls only swap in the playlist. When the service is not bound,
     * autoplay is left to onServiceConnected.
     */
    private void refreshList()
    {
        // Without the list view there is nothing to fill, and the autoplay checks below are
        // skipped as well.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1626061181_c34dbab976));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // The scroll restore is the position stored by saveScroll, default 0.
        restoreScroll();

        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // This parses as isStopped() || (isPaused() && !isPlayingPlaylist). Autoplay
                // runs only while the service is stopped, or is paused on some other playlist. A
                // service that is playing is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                {
                    // This will reset playlist
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is used up whether or not it actually started playback.
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing to do and nothing to clear when neither kind of autoplay was requested.
                if (!autoPlayFirst)
                {
                    return;
                }
                // The same stopped-or-paused-elsewhere test as for autoPlayTrack, but here the
                // first row is started.
                boolean isPlayingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                {
                    // This will reset playlist
                    playTrack(0);
                }
            }
            // Both branches reach this line, so autoPlayFirst is cleared whenever a playlist
            // exists and the service is bound.
            autoPlayFirst = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, so any screen opening the same name shares
     * them. List scroll and track position use this activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev341420.app412749.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved lookup falls back to OFF when the key is missing, so the playlist and service
        // fallbacks are only reached when getPrefs returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The same rule holds for shuffle: a missing key gives SEQUENTIAL, not null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    private void restoreScroll()
    {
        // getPreferences opens this activity's own file, named after its class, so the list
        // position is not shared with other screens, unlike the modes kept in getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // The row saved by saveScroll is used as it is, even if the list has changed since
                // it was stored.
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The list position, player state and current track go to the per-activity preferences. A
     * position of -1, meaning no row fully visible, is stored as 0, and currentTrack may be stored
     * as -1.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the current-time label. Unlike updateControls it leaves the total time
     * and the title as they are.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * This test gates nearly every control. It requires a bound service whose playlist matches
     * this screen's.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // canWrite reports whether the user has allowed this package to change system
            // settings. Setting any sound from the context menu waits on it.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private static boolean hasExternalStorage()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Until the menu exists refreshItem is null. The request is then remembered and replayed in
     * onCreateOptionsMenu.
     */
    private void expandRefreshItem()
    {
        if (refreshItem != null)
        {
            // The support-library helper expands the action view, which shows the refresh progress
            // in place of the menu item.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even when there is no menu item, so a progress request held for a
        // menu not yet built is dropped as well.
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop drops the reference. When the
     * service is not playing this screen's playlist, every control is reset and no_track is shown.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                restartBlink();
                // The list is redrawn so that no row keeps showing a play state that belongs to
                // another playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The bar's range is the track's duration. A duration of -1 makes the maximum -1,
                // and the total label below then shows 0:00.
                seekBar.setMax(audioService.getDuration());
                // The service title only replaces a missing or placeholder title, so text set from
                // a NOW_PLAYING_TEXT broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String positionText = "0:00";
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    positionText = TimeFormat.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTime(positionText);
                String total = "0:00";
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and is shown as 0:00.
                if (duration != -1)
                {
                    total = TimeFormat.format(duration);
                }
                setTotalTime(total);
                // Starts the once-a-second progress polling, which keeps going only while playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                // With the service on this list but no track loaded, the bar goes back to 0 while
                // the labels and the title stay as they were.
                seekBar.setProgress(0);
            }
            // Only drags by the user seek. The service is told only when it is playing this
            // screen's playlist, while the time label follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // updatePlayPauseButtons checks once more that the service plays this screen's
            // playlist before it shows pause.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // onStop calls this only while the manager is not already saving, and the PLAYLIST_LOADED
        // handler calls it right after a load.
        Intent intent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.action.SAVE", null, this, Audioplayer_1626061181_c34dbab976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626061181_c34dbab976_playlist.json");
        // Like expandPlaylist, the data goes through the static pending slot, which must be set
        // before startService.
        Audioplayer_1626061181_c34dbab976_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updateIndicators()
    {
        // Both getters prefer the stored modes, so the icons show the saved preferences even when
        // the service's live modes differ.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void restartBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            // Forcing VISIBLE after the stop leaves the label shown, whichever phase the blink
            // stopped in.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the track position, which onContextItemSelected reads back through getItemId.
     * The info entry appears only for a non-null item, and the ringtone entry only on telephony
     * devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Create menu for single item
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_CONTEXT_MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(GROUP_CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(GROUP_CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(GROUP_CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(GROUP_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache and player entries, each shown only where onContextItemSelected acts on it
            boolean cacheable = item != null && item.isCacheable() && !item.source.isLive();
            CacheItem cacheItem = item != null && cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getCacheItem(item.uri) : null;
            // A pinned record counts as downloaded. It hides both download entries and adds the
            // delete entry further down.
            boolean downloaded = cacheItem != null && cacheItem.pinned;
            boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            // currentPlaylist is non-null here because of the outer check, so matches and
            // isCurrentIndex can be called on it directly.
            boolean active = audioService != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
            boolean playing = active && audioService.isPlaying();
            boolean paused = active && audioService.isPaused();
            if (cacheable && !downloaded && !downloading)
            {
                menu.add(GROUP_CACHE_AUTOPLAY_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (downloading)
            {
                menu.add(GROUP_CACHE_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // Together these give: an idle row gets Play; the current row while paused gets
            // Resume, Stop and Reset; the current row while playing gets Pause, Stop and Reset.
            if (!playing && !paused)
            {
                menu.add(GROUP_PLAY_NEW_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (paused && !playing)
            {
                menu.add(GROUP_PLAY_IN_PLAYER, position, Menu.NONE, R.string.audio_context_menu_resume);
            }
            if (playing)
            {
                menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (playing || paused)
            {
                menu.add(GROUP_STOP_IN_PLAYER, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Reset also appears on any row that has a cache record, since onContextItemSelected
            // can then clear that row's stored progress even when the row is not playing.
            if (audioService != null && (active || cacheItem != null))
            {
                menu.add(GROUP_RESET_TRACK_IN_PLAYER, position, Menu.NONE, R.string.audio_context_menu_reset);
            }
            if (downloaded)
            {
                menu.add(GROUP_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1626061181_c34dbab976_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return STAT_GROUP_AUDIO;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the classes that can act as this screen's parent come from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Return from REQUEST_PERMISSION_FROM_SETTINGS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not used. The settings screen's answer is read again through
        // canWriteSettings instead.
        if (requestCode == REQUEST_PERMISSION_FROM_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Resumes the interrupted request through the normal path. It may still stop to
                // ask for the storage permission.
                if (pendingType != -1 && pendingIndex != -1)
                {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                // Without the write-settings permission the pending sound request is dropped, and
                // no message is shown.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * When the service is on another playlist, prev and next only move the local selection. Play
     * sends the local current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view)
    {
        // A null view is ignored. Otherwise the view id picks one of the control buttons that
        // onCreate registered this listener on.
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this screen's playlist to the service even while the service is
                // playing another one, so pressing play switches the player to this list.
                audioService.setPlaylist(currentPlaylist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index comes from the local list, which prev and next move while the service
                // is on another list, so a row chosen that way is the one that starts.
                intent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is the same value that the bind in onStart and the
                // download-and-play intent pass.
                intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop go to the service whichever list it is playing, unlike prev and
                // next, which first check isPlayingPlaylist.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it flips the same mode that the icon and the
            // options menu show.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
            // OFF.
            switch (getRepeatMode())
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu. An id of -1 and any unknown
     * group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == GROUP_CONTEXT_MENU_INFO)
        {
            if (currentPlaylist != null)
            {
                AudioItem trackItem = currentPlaylist.getItem(index);
                if (trackItem != null)
                {
                    pendingItem = trackItem;
                    // Only the item is recorded here. onPrepareDialog starts the loader for it.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case GROUP_CONTEXT_MENU_RINGTONE:
            {
                // Each sound action checks its enable flag again before acting, in addition to the
                // check made when the menu was built.
                if (ringtoneEnabled)
                {
                    // Setting any sound needs the system write-settings permission first. Only
                    // after that is the storage permission checked in setRingtoneWithPermission.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            }
            case GROUP_CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case GROUP_CONTEXT_MENU_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            }
            case GROUP_CONTEXT_MENU_SHARE:
            {
                if (shareEnabled)
                {
                    // intent stays null on either error path, and the toast shown there has
                    // already told the user why nothing was shared.
                    Intent intent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null)
                        {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0)
                            {
                                // The fallback text names the track source picked by sourceId
                                // instead of the track itself.
                                text = getString(R.string.listening_to, TrackSourceNames.getName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and also play audio item
            case GROUP_CACHE_AUTOPLAY_DOWNLOAD:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Live streams and items that cannot be cached are skipped. The
                        // PendingIntent asks AudioService to play the track once its download
                        // completes.
                        int requestCode = IdGenerator.next();
                        // The play intent names AudioService by class instead of going through
                        // audioService, so it can be built even when the player is not bound.
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app412749.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1626061181_c34dbab976_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.TITLE", title);
                        }

                        // Pending intent used only by service
                        Intent loadIntent = Audioplayer_1626061181_c34dbab976_PlaylistManager.createLoadIntent(this, "Audioplayer_1626061181_c34dbab976_playlist.json");
                        // The load intent gets a second, separate request code for the same
                        // reason. The service can use it to reload this screen's playlist file
                        // before playing.
                        playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras count as the same
                        // one, so a shared code would let one download's track index and playlist
                        // overwrite another's.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Without a bound cache service the download is requested through
                                // an intent, which carries the same autoplay intent.
                                Intent intent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download audio item
            case GROUP_CACHE_DOWNLOAD:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Without a bound cache service the download goes through an intent with
                        // AUTOPLAY set to false, so nothing plays once it finishes.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancel download audio item
            case GROUP_CACHE_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service. With none bound this entry does
                // nothing.
                if (currentPlaylist != null && cacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Resume takes the same path as Play: playTrack hands the whole playlist to the
            // service and sends the play action with this row's index.
            case GROUP_PLAY_NEW_TRACK:
            case GROUP_PLAY_IN_PLAYER:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PAUSE:
            {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
                {
                    // trackIndex and autoplay are reset before the action is sent, the same way
                    // every hand-over in this class does it.
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case GROUP_STOP_IN_PLAYER:
            {
                if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case GROUP_RESET_TRACK_IN_PLAYER:
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean indexChanged = false;
                    // For the playing track the player seeks to 0 as well. For any other row only
                    // the stored progress in the cache is reset, which needs a bound cache
                    // service.
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        // seekTo(0) moves the playing track back to its start straight away,
                        // without waiting for a broadcast from the service.
                        audioService.seekTo(0);

                        // Reset recorded position in playlist
                        if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        indexChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        // getUri reads the row's uri from this playlist. For example resetting row
                        // 3 of a list that is not playing sets only that track's stored progress
                        // to 0.
                        cacheService.setProgress(currentPlaylist.getUri(index), 0);
                        indexChanged = true;
                    }
                    if (indexChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete cached item
            case GROUP_CACHE_DELETE:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Setup runs in this order: inflate the control stub, wire buttons, create the list, restore
     * state, then load or build the playlist. Theme colours are applied last, because they look up
     * the inflated views.
     */
    @Override
    public void onCreate(Bundle bd)
    {
        super.onCreate(bd);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1626061181_c34dbab976_activity_title);
        // The controls come from a ViewStub, so every control lookup in this class only finds
        // something after the inflate below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub, so no empty control bar is left in the layout.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // The list view is used without null checks in many places, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that changes to the adapter's contents do not change the
        // view's own size, so it does not have to lay itself out again on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId -1 means no source has been chosen, and the default source is used.
        if (sourceId == -1)
        {
            sourceId = TrackSourceNames.getDefaultId(this);
        }
        boolean restoringState;
        if (bd != null)
        {
            // restoringState starts from the dialog flag and is widened below by a pending lookup.
            // It only affects the maximum age passed to startLoadPlaylist.
            restoringState = bd.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringState;
            lastBadUri = bd.getString("LastBad7Html");
            pendingItem = (AudioItem) bd.getParcelable("GettingTrackInfo");
            // A load that was in progress counts as restoring state, even when the dialog flag was
            // false.
            if (pendingItem != null)
            {
                restoringState = true;
            }
            trackInfoTitle = bd.getString("TrackInfoTitle");
            trackInfoAlbum = bd.getString("TrackInfoAlbum");
            trackInfoArtist = bd.getString("TrackInfoArtist");
            trackInfoYear = bd.getString("TrackInfoYear");
            trackInfoShoutcast = bd.getString("TrackInfoShoutcast");
            trackInfoDescription = bd.getString("TrackInfoDescription");
            trackInfoScrollY = bd.getInt("TrackInfoScrollY", 0);
            // The restored title is written straight into the title view that the stub inflate
            // above has just created.
            statusText = bd.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These three keep their field defaults on a fresh start until the playlist branch
            // below sets them.
            startProgressWhenReady = bd.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bd.getBoolean("NeedRefreshAction");
            playlistExpandable = bd.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringState = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing. A value of 0 or more is played once both the service
            // is bound and the playlist exists, whichever of onServiceConnected or refreshList
            // gets there first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Without a saved playlist file, an expandable playlist is loaded by the manager service
        // and arrives through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise it is built from
        // the resource arrays right here.
        if (!Audioplayer_1626061181_c34dbab976_PlaylistManager.isLoading(this))
        {
            // Playlist file does not exist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1626061181_c34dbab976_track_types, R.array.Audioplayer_1626061181_c34dbab976_track_files);
            // In that case the list stays empty until a PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // broadcast fills it.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age drops to 0 when the activity is recreated with saved state or
                // with the info dialog open.
                startLoadPlaylist(!showingTrackInfo && !restoringState ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Playlist is not expandable so build it from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key has to equal the one used in expandPlaylist, so both ways of building
                // produce the same playlist identity.
                builder.id = STAT_SCREEN_NAME + "/" + "playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1626061181_c34dbab976_track_files, R.array.Audioplayer_1626061181_c34dbab976_track_titles, R.array.Audioplayer_1626061181_c34dbab976_track_descriptions, R.array.Audioplayer_1626061181_c34dbab976_track_types);
                // AUTOMATIC is the same expand mode that expandPlaylist sets, so the two ways of
                // building give playlists with the same settings.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // Built synchronously, so on this path the list appears before onStart binds the
                // player.
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start works out whether the playlist can be expanded. A recreation keeps the
            // value restored from the bundle.
            if (bd == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1626061181_c34dbab976_track_types, R.array.Audioplayer_1626061181_c34dbab976_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress straight away. If the menu
            // does not exist yet, the request is held until onCreateOptionsMenu.
            if (Audioplayer_1626061181_c34dbab976_PlaylistManager.isExpanding(this))
            {
                expandRefreshItem();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad layout now, and onDelayedAdLoad loads it into the same
        // layout again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store info about current display so we can check for a rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation stays -1 when no display is available.
        if (display != null)
        {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // showDialog keeps the dialog it creates for each id and reuses it until
                // removeDialog drops it, which is why the cancel listener calls removeDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a loader is running. removeDialog makes the
                        // next showDialog build a fresh progress dialog.
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in trackInfoView because the dialog is filled in
                // onPrepareDialog each time it is shown, not here.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear showingTrackInfo, so a later state restore does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * The refresh item exists only when the playlist can be expanded. A progress request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Handle refresh button
        if (needRefreshAction)
        {
            // findItem returns null when the menu has no refresh entry. expandRefreshItem then
            // just records the request again.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                expandRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the loader keeps its callback from showing a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink reposts itself on the main looper, holding this screen's views, until stopped.
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * The repeat items count as handled only with a playlist present. Otherwise they fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry always shows the no-current-track toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the refreshList run by
                // PLAYLIST_EXPANDED can restore it.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String text = "";
                // The service's title is preferred whenever it has a track, even one from another
                // playlist. After that comes this screen's current item, and last the source name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The service's title is used only when it is non-empty and not the no_track
                    // placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        // For a remote current item the uri follows the title after a space, the
                        // same way buildNowPlayingText does it.
                        text += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, TrackSourceNames.getName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle entries leave handled false, so after the mode is set the
                // superclass's onOptionsItemSelected also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // The stop entry counts as handled even when no service is bound.
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on pause keeps the list position across leaving the screen, not just across
        // recreation.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section, made of heading, underline and value, is shown only when its text is
            // non-empty, and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty title falls back to the track_has_no_title text. Every other section is
                // hidden when its text is empty.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View underlineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // Besides the title and description, this is the only section fillTrackInfo can
                // fill, and only for a live stream with metadata.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                underlineView = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the views are laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied only when a description is shown. It
                        // is posted so it runs after the dialog's layout pass.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The item is copied into a final local so the loader callbacks keep the value it has
            // now.
            final AudioItem item = pendingItem;
            // pendingItem is set by the track-info menu action, or restored in onCreate, before
            // this dialog is shown. The loader is started here, while the dialog is prepared.
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live stream's metadata is fetched only when its uri differs from
                    // lastBadUri. Otherwise the dialog opens with the empty ShoutcastInfo, and
                    // fillTrackInfo treats that as no metadata.
                    if (isNewUri(item.uri))
                    {
                        // pendingItem is set again so that a recreation during the lookup saves it
                        // and restarts the lookup.
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audioplayer_1626061181_c34dbab976$16(this, item));
                        infoLoader = metadataTask;
                        // The stream uri is the task's only argument.
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Display what we have already
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new Audioplayer_1626061181_c34dbab976$17(this, item);
                // Assets are opened through the app's AssetManager. Any other non-live item goes
                // to the url loader further down.
                if (item.isAsset())
                {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                    infoLoader = assetLoader;
                    try
                    {
                        String uri = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Asset paths are relative to the playlist folder. For example folder
                        // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder uses
                        // the uri as it is, as does no playlist yet (a dialog restored after
                        // recreation while the playlist is still loading).
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset, and also for an asset
                        // stored compressed, and both cases land in the catch below.
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // When opening the asset fails, the info dialog still opens, with the
                        // title and description the item already has.
                        infoLoader = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audioplayer_1626061181_c34dbab976$18(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset is looked up by its uri through
                // UrlInfoLoader.
                UrlInfoLoader urlLoader = new UrlInfoLoader(listener);
                infoLoader = urlLoader;
                urlLoader.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to load, so the progress dialog is removed and
            // the user is told. The removal is posted, so it runs after this prepare call returns.
            if (handler != null)
            {
                handler.post(new Audioplayer_1626061181_c34dbab976$19(this));
            }
        }
    }

    /**
     * Marks the radio entries that match the stored modes. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check currently selected shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                // Shuffle shows off for SEQUENTIAL and on for any other mode.
                item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int newSelectionId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        newSelectionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        newSelectionId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                item = repeatMenu.findItem(newSelectionId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the REQUEST_SET_* values 1 to 3. An empty grantResults means the
     * request was interrupted, and it is treated like a denial, which sets nothing and shows
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // After an activity recreation pendingIndex may be -1. setRingtone then fails
                // isValidIndex and shows the could-not-get-item toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Returning to the screen picks up work the manager finished meanwhile. EXPANDED triggers a
     * fresh expansion, and SAVED reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            // Only EXPANDED and SAVED lead to work here. Any other status leaves the current list
            // as it is.
            ExpandStatus status = Audioplayer_1626061181_c34dbab976_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == ExpandStatus.SAVED)
            {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bd)
    {
        super.onRestoreInstanceState(bd);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration-change retention. onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name, including
     * "LastBad7Html". Renaming one side alone loses that value across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // pendingItem is saved only while a load is running. onCreate treats its presence as
        // restoring state and shows the progress dialog again.
        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadUri);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The trackInfo strings are saved even when no dialog is open, so onCreate always gets
        // them back.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // StatusText lets onCreate put the title back before the service has connected.
        state.putString("StatusText", statusText);
    }

    /**
     * bindRequested blocks a second bind while the first is still connecting. Each receiver is
     * registered only when its field is null, which pairs with onStop unregistering and nulling
     * it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on each start, so the value is current whenever the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service when needed, so binding alone is enough to
            // reach it. The START action and PLAYER_TYPE 0 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev341420.app412749.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is also started, so that a download outlives this screen's binding.
        if (!cacheBound)
        {
            Intent intent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            // The bind's result is stored, so a failed bind leaves cacheBound false and the next
            // onStart tries again.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // The receivers go through the local broadcast manager, so only broadcasts sent within
            // this app's process through it arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app412749.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // When audioService is still unset, as on a first start, this shows the idle no_track
        // state until onServiceConnected refreshes the controls.
        updateControls();
    }

    /**
     * Saving runs before unbinding, while the playlist is still current. The dropped view
     * references are looked up again by updateControls on the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipped while the manager is already saving, so a second save of the same file is not
        // started.
        if (playlistExpandable && !Audioplayer_1626061181_c34dbab976_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // cancel(true) makes the loop in doInBackground stop at its next isCancelled check,
            // and it keeps onPostExecute from redrawing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound once a bind was requested, even one still connecting, so a stop
        // before the connection arrives leaves no binding behind and onStart binds again.
        if (playerBound || bindRequested)
        {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        // Unbinding does not call onServiceDisconnected, so cacheService is dropped here.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Collapsing also clears startProgressWhenReady, so the menu does not show progress on its
        // own after a restart.
        collapseRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 means no swatch, and the controls keep their background.
        if (backgroundColor != -1)
        {
            // The colour is kept in toolbarColor and painted behind the controls, if the layout
            // has that view.
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColors derive the colour from the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // This layout must contain the recycler, the music_controls stub and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Both result broadcasts are received but left unhandled.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app412749.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager's results. For both LOADED and EXPANDED the user's current repeat and
     * shuffle modes are read before the swap, so the incoming playlist's own modes do not override
     * them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if player appears to have been playing previous playlist
                boolean isPlayingPlaylist = true;
                // The test reads as audioService == null || (service has a playlist && it does not
                // match). A bound service with no playlist therefore counts as playing this
                // screen's playlist. It is evaluated before currentPlaylist is replaced, so it
                // compares against the playlist shown until now.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist))
                {
                    isPlayingPlaylist = false;
                }

                // Remember repeat and shuffle modes from list/adapter version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This reads the manager's static playlist slot, the same slot that
                // setCurrentPlaylist fills in expandPlaylist and savePlaylist.
                Playlist extractedPlaylist = Audioplayer_1626061181_c34dbab976_PlaylistManager.getCurrentPlaylist();
                // An empty slot leaves the screen unchanged, and the handler returns without
                // refreshing anything.
                if (extractedPlaylist != null)
                {
                    currentPlaylist = extractedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // This runs after currentPlaylist already holds the new list, so inside
                    // updateServicePlaylist currentPlaylist and the argument are the same object.
                    updateServicePlaylist(currentPlaylist);
                    // refreshList also runs any pending autoplay, now that a playlist exists.
                    refreshList();
                    updateIndicators();
                    // A loaded playlist is written back at once, and onStop then finds it saved.
                    savePlaylist();
                    // When the service was on this screen's playlist, or had none at all, it is
                    // switched to the new instance even if updateServicePlaylist returned early.
                    if (isPlayingPlaylist)
                    {
                        // audioService cannot be null here, because isPlayingPlaylist stays true
                        // only when the service was bound.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();
                    // The blink starts if the player is paused on the newly loaded list, as
                    // onServiceConnected does when it connects.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }
            // No saved file could be loaded, so the playlist is rebuilt from the bundled
            // resources.
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand local configuration file
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist))
                {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist extractedPlaylist = Audioplayer_1626061181_c34dbab976_PlaylistManager.getCurrentPlaylist();
                if (extractedPlaylist != null)
                {
                    currentPlaylist = extractedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Unlike LOADED, this path does not refresh the controls or start the blink.
                    // It ends by stopping the refresh progress.
                    updateServicePlaylist(currentPlaylist);
                    refreshList();
                    updateIndicators();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                }
                collapseRefreshItem();
                return;
            }
            // Only ERROR broadcasts reach this body. PLAYLIST_SAVED gets no handling.
            if (!"com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app412749.Audioplayer_1626061181_c34dbab976.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // valueOf throws when STATUS names no ExpandStatus constant. Only
                    // ERROR_EXPANDING is acted on, by stopping the refresh progress.
                    ExpandStatus status = ExpandStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            collapseRefreshItem();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast from the audio service is ignored unless the service is playing this
            // screen's playlist. Another screen's playback never changes these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or names no PlayerState constant. The
                // service's state names must match the enum exactly.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                    {
                        // The title is refreshed from the service as soon as a track starts
                        // preparing.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown, since the track is about to
                        // play.
                        updatePlayPauseButtons(true);
                        restartBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // Stopped zeroes the bar and the current-time label but keeps the total
                        // time shown.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        restartBlink();
                        // After a stop the title is blanked. The no_track placeholder is left in
                        // place, so a stopped player with nothing loaded keeps that text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing refreshes all the controls, which also restarts the
                        // once-a-second position polling.
                        updateControls();
                        updatePlayPauseButtons(true);
                        restartBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused starts the blink of the current time. The position polling ends
                        // by itself, because the service no longer reports playing.
                        startBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Rows show per-track play state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION reads as 0, which moves the bar to its start.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app412749.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.NOW_PLAYING_TEXT");
                // When the player is stopped and a real title is showing, the incoming text is
                // replaced with an empty string. A missing or empty text shows no_track.
                if (text != null && text.length() != 0)
                {
                    // If player really is stopped then display 'empty' text, not initial statement
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR is acted on. TRACK_CHANGED gets no handling here, and a null
            // ERROR_MESSAGE leaves the title unchanged.
            if (!"com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app412749.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and stays until the next title or state change
                // sets a new one.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the player. It reads the activity's fields from the worker thread. It returns true when
     * any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. The task keeps this activity reachable until it
         * finishes.
         */
        Audioplayer_1626061181_c34dbab976 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Everything below reads activity.currentPlaylist again instead of this local, so both
            // must refer to the same list for the whole pass.
            Playlist playlist = activity.currentPlaylist;
            boolean changedStatus = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Both policy flags are read once per pass, so a change made during the pass
                // applies only to the next one.
                boolean isCacheEnabled = CachePolicy.isCacheEnabled();
                boolean isDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The playlist match is computed once per pass, so a playlist switch during
                    // the pass is only seen by the next pass.
                    boolean isPlaylistActive = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, isCurrentAudioItem never decides a status
                    // on its own, because both checks that use it also look at isPlaylistActive.
                    AudioItem currentAudioItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so the loop relies on the playlist not shrinking
                    // while it runs.
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            // A row with no cache record goes straight to the live-status step
                            // below.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // For example with caching turned off, a pinned record is unpinned
                                // even though its file is still on disk, and a DOWNLOADED record
                                // drops to NONE.
                                if (cacheItem.pinned)
                                {
                                    // A pinned record is unpinned, and its file is not deleted,
                                    // when caching is off or its file is gone.
                                    if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.fromUri)))
                                    {
                                        // Unpin without deleting
                                        activity.cacheService.setPinned(uri, false);
                                        changedStatus = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record becomes pinned when its file is present
                                    // and caching is on. Otherwise it drops to NONE because the
                                    // file has been removed.
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fromUri))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        // File has been removed so cache status is NONE
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedStatus = true;
                                }
                                // The state comes from the cacheItem fetched above, read before
                                // any setPinned or setStatus made during this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistActive || !isCurrentAudioItem))
                                {
                                    // PLAYING or STREAMING is left over on any row that is not the
                                    // track now being played from this playlist, so it is reset to
                                    // STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedStatus = true;
                                }
                            }
                            // Only the current track gets a live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // skipped.
                            if (isPlaylistActive && isCurrentAudioItem)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // continue skips the status write for a stopped or
                                        // preparing player, and leaves changedStatus as it was.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                // The live state is written even when the record already holds it,
                                // so changedStatus becomes true on every pass that finds the
                                // current track, and the list is redrawn.
                                activity.cacheService.setStatus(uri, newState);
                                changedStatus = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the pin and file reconciliation runs. Play
                    // states are left as they are.
                    int trackCount = activity.currentPlaylist.size();
                    // This loop applies the same pin and file rules as the first branch, written
                    // with continue instead of nesting.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fromUri))
                                    {
                                        // continue also skips the changedStatus line below, so a
                                        // record that is already consistent does not cause a
                                        // redraw.
                                        continue;
                                    }
                                    // Unpin without deleting
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // An unpinned record in any state other than DOWNLOADED
                                        // needs nothing when no player is bound.
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fromUri))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedStatus = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changedStatus;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a boolean, so the cast never sees null. A cancelled
            // task never touches the adapter.
            Boolean changedStatus = (Boolean) result;
            if (!isCancelled() && changedStatus && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
