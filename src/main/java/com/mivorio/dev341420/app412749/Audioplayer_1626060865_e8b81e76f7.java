/*
 * Runs the screen for one playlist of bundled tracks: it builds or loads the track list, shows it
 * in a RecyclerView, and turns button taps, row taps and context menu choices into intents for the
 * playback, cache, ringtone and playlist manager services. An expandable list reaches the screen
 * through the playlist manager's LOADED and EXPANDED broadcasts. A plain list is built straight
 * from string-array resources in onCreate. Either way the list is handed to the bound audio
 * service when their contents allow it. Broadcasts from the audio service keep the seek bar, time
 * labels, title and play and pause buttons in step, but only while the service holds a list
 * matching this one. Shuffle and repeat modes are stored in shared preferences and copied into
 * both the local list and the service's list. The track info dialog starts a background lookup in
 * onPrepareDialog, and showTrackInfo fills the dialog fields and shows it.
 */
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
 * Screen for one bundled audio playlist. It binds AudioService for playback and AudioCacheService
 * for downloads, and listens on LocalBroadcastManager for the audio service, the ringtone service
 * and this player's playlist manager. Both bindings and all three receivers are set up in onStart
 * and released in onStop, so none of them outlive a visible activity.
 */
public class Audioplayer_1626060865_e8b81e76f7 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds the dialog for each id, and
     * onPrepareDialog fills it or starts the lookup that will fill it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes also mark the pending action. setRingtoneWithPermission stores them in
     * pendingRingtoneType, and both it and onRequestPermissionsResult map each one to the matching
     * RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Kept apart from 1 to 3 because onActivityResult tests only for this code to spot a return
     * from the system write-settings screen. All other results go straight to super.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Menu group ids. Each context item carries its action in the group and the playlist index in
     * the item id. onCreateItemContextMenu adds the cache and playback groups (11-19) only where
     * their handlers act.
     */
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_TYPE_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TYPE_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_TYPE_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_TYPE_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_TYPE_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_TYPE_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_TYPE_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_TYPE_REWIND_TRACK = 18;
    private static final int CONTEXT_MENU_TYPE_DELETE_CACHE = 19;

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so the value is shared by every instance of this screen within the process.
     */
    private static boolean firstRun = true;
    /**
     * Static checker shared across instances. isParentReachable asks it about this activity with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar swatch color saved by onToolbarSwatchReady, which paints the music controls
     * background with it.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitleText. It is saved and restored across recreation, and
     * refreshPlaybackUi and the state receiver compare it with the no_track string to decide
     * whether to replace it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind in
     * onStop. serviceBound, not this field, says whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return in onStart, so it turns true once the bind is accepted, before
     * cacheConnection reports a connection.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop. The context menu and its
     * handlers fall back to intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on every cache connection and cancelled in onStop. The task reads this activity's
     * fields from a background thread.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog's layout, inflated each time onCreateDialog builds
     * DIALOG_TRACK_INFO. onPrepareDialog fills its views, and onSaveInstanceState reads its scroll
     * view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows and
     * reapplied after layout in onPrepareDialog, so a rotated screen reopens the description where
     * it was.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by showTrackInfo or restored from the saved state.
     * onPrepareDialog hides the section for any of them that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null it is saved as "GettingTrackInfo", so a
     * recreated screen counts the lookup as busy, and onPrepareDialog restarts a lookup from it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener, cancelTrackInfo and
     * onDestroy each cancel it and set it to null.
     */
    InfoLoader infoTask;
    /**
     * Url that isNewInfoUrl compares against. Declared volatile, so a write from one thread is
     * seen by the others, and saved across recreation.
     */
    volatile String lastInfoUrl;
    /**
     * True when the track resources describe a list the playlist manager expands. It decides
     * whether onCreate loads through the manager or builds the list itself, whether onStop saves,
     * and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view is expanded as a progress indicator. It is null
     * before the options menu exists and when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list this screen shows. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and
     * onServiceConnected swaps in the service's own instance when the two match.
     */
    private Playlist playlist;
    private CacheHandle playbackHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills in TrackSourceNames' default id. The share actions use its name when
     * a track gives no text.
     */
    int sourceId = -1;
    /**
     * Both pending fields are -1 when no ringtone, notification or alarm request is waiting. They
     * are set together when a request starts and cleared together when it is cancelled, refused or
     * done.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused: showToast changes its text and shows it again, instead of making a new
     * toast per message.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColor, which runs at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested stays true from the bindService call until onStop, so onStart and playTrack do
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The four allowed flags gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;
    /**
     * Phase of the paused-time blink. It is flipped on every tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo uses it to touch the dialogs from any caller.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when onCreate ran. It stays -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by onServiceConnected or showPlaylist, whichever finds both a playlist and a service,
     * and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, adopts the service's list when it matches this one, or hands this list over when
     * the service has none. Then it starts any track asked for at launch.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is read as this app's LocalBinder. The service comes from its
            // serviceReference, and the steps below still check audioService for null.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-off, so the controls first reflect whatever list the
            // service already held.
            refreshPlaybackUi();

            // Restores the paused blink from the service's current state rather than waiting for a
            // state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startTimeBlink();

            if (playlist != null && audioService != null)
            {
                Playlist svc = audioService.getPlaylist();
                // The service's own instance replaces the local list when they match, so both
                // sides share one object, including its current index and player state. An empty
                // or missing service list takes this one instead.
                if (svc != null && svc.size() != 0)
                {
                    if (playlist.matches(svc))
                    {
                        playlist = svc;
                        // Each setPlaylist call in this class is followed by trackIndex = 0. This
                        // branch also sets it when only the local list is swapped.
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svc);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack from the intent wins over playFirstOnLoad. Both are
                // cleared, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // getShuffleMode and getRepeatMode fall back to the service's modes when no saved
            // value is read, so the indicators are drawn again once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // Both cache files are given to the service before the sync task starts, so the task
            // works on the records these two calls set up.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadIfNotMissing("Audioplayer_1626060865_e8b81e76f7_cache.dat");

            // Brings this playlist's cache entries in line with the policy and the player.
            cacheTask = new CacheSyncTask();
            // The task is handed the activity itself because it reads playlist, cacheService and
            // audioService directly. onStop cancels it.
            cacheTask.activity = Audioplayer_1626060865_e8b81e76f7.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // playbackHolder is dropped together with the cache connection.
            cacheBound = false;
            playbackHolder = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        // Each tick applies blinkVisible and then flips it, so successive ticks alternate visible
        // and invisible. Ticks are skipped while the time view is missing.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself only when isPlaying
     * is true, so pausing or stopping ends the loop without removing callbacks.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 shows 0:00 in the label. The raw -1 is still passed to the seek
                // bar.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // The loop ends here when playback stops. refreshPlaybackUi posts it again when a
                // Playing state arrives.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". Album "B" alone gives "Song (B)". An untitled item falls back to its
     * uri. The result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listening = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArt = artist != null && artist.length() > 0;
                boolean hasAlb = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArt || hasAlb || hasYear)
                {
                    title += " (";
                    if (hasArt)
                    {
                        title += artist;
                        if (hasAlb)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlb)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                listening = title;

                // Only titled items get the uri added, since an untitled item's text is already
                // its uri.
                if (item.isRemote())
                    listening = (listening.length() > 0 ? listening + " " : listening) + item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    listening = item.uri;
            }
        }

        // Empty for an item with neither title nor uri, so the caller's fallback text applies.
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    /**
     * requestCode is one of the REQUEST_* values. With storage permission it starts the service
     * at once and clears pending state. Without it, it either shows a rationale or asks directly,
     * leaving pending state for the result callback.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        // Pending state is stored first, so the rationale dialog and onRequestPermissionsResult
        // can find the item after this call has returned.
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;

        // Storage permission is checked here, after write-settings access, which every caller
        // checks first with canWriteSettings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path returns without asking. Only the OK button requests the
            // permission, and Cancel or a dismissed dialog clears pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                DialogInterface.OnClickListener pcl = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals requestCode here. It is read instead
                                // of requestCode because the dialog outlives this call.
                                ActivityCompat.requestPermissions(Audioplayer_1626060865_e8b81e76f7.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), pcl, cl);
                return;
            }

            // The answer arrives in onRequestPermissionsResult under the same code, which reads
            // the pendingItemIndex stored above.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // An unknown requestCode does nothing but still clears the pending state.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge through. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1626060865_e8b81e76f7_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME",
                "Audioplayer_1626060865_e8b81e76f7_playlist.json");
        loadIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Task and pending state are cleared at once. The dialog work is posted to handler on the main
     * thread, so callers need not be on it. removeDialog closes the progress dialog before the
     * result dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // The empty check compares by reference with ShoutcastInfo.empty(), so only
                    // that exact object, or null, shows the bare item title with no stream
                    // section.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else
                    {
                        String n = System.getProperty("line.separator");
                        // title
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + n + n + info.getSongTitle()) : item.title;
                        StringBuilder sb = new StringBuilder();
                        // online/offline
                        int id = info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(id));
                        // listeners
                        sb.append(n).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        // peak
                        sb.append(n).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        // max
                        sb.append(n).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        // bitrate
                        sb.append(n).append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcastText = sb.toString();
                    }

                    trackInfoShoutcast = shoutcastText;
                    // This path has no tag data, so onPrepareDialog hides the artist, album and
                    // year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup. Cancelling a loader that has already reported does nothing.
     */
    void cancelTrackInfo()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // pendingItem is cleared even when no task runs, so onPrepareDialog will not start a
        // lookup for it.
        pendingItem = null;
    }

    /**
     * Missing tags come back as null: each of the six fields becomes "" or its trimmed text.
     */
    void formatTrackInfo()
    {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle.trim() : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist.trim() : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum.trim() : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear.trim() : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast.trim() : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : "";
    }

    /**
     * A new dialog starts at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps whatever icon is showing and only tints it with accentColor. Every other mode
     * resets the shuffle icon and uses indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list, then to the indicator, and
     * last to preferences. An empty or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svc = audioService != null ? audioService.getPlaylist() : null;
        if (svc != null)
        {
            svc.shuffleMode = shuffle;
            // The service's list is shuffled only when hasSameItems reports it differs from the
            // local one, or when there is no local list, so a list already shuffled above is not
            // shuffled again.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svc.hasSameItems(playlist)))
                svc.shuffle();
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                // Stored by enum name under PLAYLIST_MODE. loadSavedShuffleMode parses it back
                // with valueOf. commit writes synchronously before returning.
                prefsEdit.putString("PLAYLIST_MODE", shuffle.name());
                prefsEdit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in accentColor. Any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeat)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ScreenUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode, while setShuffleMode edits the
     * service's playlist field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        if (playlist != null)
            playlist.repeatMode = repeat;

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", repeat.name());
                prefsEdit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the button id. Dismissing by
     * back or by touching outside goes to cl instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener confirm, DialogInterface.OnCancelListener cl)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, confirm)
                .setNegativeButton(android.R.string.cancel, confirm)
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playback of another playlist counts as not playing
     * here. The two buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False without a bound cache service or a non-empty name. Otherwise it checks whether the
     * path the service gives for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastInfoUrl, including when lastInfoUrl is still null.
     */
    private boolean isNewInfoUrl(String url)
    {
        return (url != null && !url.equals(lastInfoUrl));
    }

    /**
     * Called only when canWriteSettings is false, which happens only from API 23 on, where this
     * settings action exists. The return comes to onActivityResult, which resumes the stored
     * action through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;

        final DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        final DialogInterface.OnClickListener pcl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the system screen open on this app's own entry.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev341420.app412749"));
                        startActivityForResult(permissionIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), pcl, cl);
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist active)
    {
        // The new list is handed to the service in every case, except when the service holds a
        // different list whose content does not match the new one. In that case the method returns
        // and the service keeps its list.
        if (audioService != null && active != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.init();
                // Callers have already stored the new list in playlist, so this compares the
                // service's list with that same new list. Only a different instance needs its
                // current track carried over.
                if (!oldPlaylist.isSameInstance(playlist))
                {
                    if (!oldPlaylist.matches(active))
                        return;

                    // The old index is trusted only if its item is the one the service reports as
                    // current. For example, if index 3 holds X but the service plays Y, Y is
                    // searched for in the new list, first as an item and then by uri.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = active.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = active.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // isValidIndex rejects -1 and out of range values, so a track missing from the
                    // new list leaves its current index alone.
                    if (active.isValidIndex(currentIndex))
                        active.setCurrentIndex(currentIndex);
                }

                // Copied from the service so the new list, and its rows, show the service's real
                // player state.
                active.playerState = audioService.getPlayerState();
            }

            // Also reached when the service had no list, which then simply takes the new one.
            audioService.setPlaylist(active);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means the accent is taken from the toolbar theme's primary color, and any other value is
     * used as the accent itself. indicatorColor becomes the theme's secondary color for that
     * accent, or the accent when no toolbar theme resolves. Every control is then tinted.
     */
    private void applyThemeColor(int theme)
    {
        if (theme == -1)
        {
            int themeResId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme, the accent keeps its previous value, which is the field's
            // initial color on the first call.
            if (themeResId != 0)
            {
                Context c = ScreenUtils.createThemedContext(this, themeResId);
                accentColor = ScreenUtils.getPrimaryColor(c);
            }
        }
        else
            accentColor = theme;

        indicatorColor = accentColor;

        int themeResId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context c = ScreenUtils.createThemedContext(this, themeResId);
            indicatorColor = ScreenUtils.getSecondaryColor(c, accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(accentColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(accentColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        time = (TextView)findViewById(R.id.time_total);
        if (time != null)
            time.setTextColor(accentColor);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a track that is not
     * a live stream, and telephony when the type is a ringtone. Each failure shows a long toast
     * naming what is missing, and only a full pass starts SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (trackItem != null)
                {
                    if (trackItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds still go ahead on a device with no phone
                    // radio. Only the ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the local current index, then reads the item from the adapter. With no adapter item or
     * no service nothing is sent. The play intent goes through startService, so the service stays
     * started beyond the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);

            Intent doIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            doIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", index);
            startService(doIntent);

            // Clearing the cached view makes refreshPlaybackUi treat the title as unset and take
            // the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind. onServiceConnected
            // then refreshes the controls, so the refresh below is skipped.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(doIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws for any type other than the three RingtoneManager types. Every caller passes one of
     * them.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is kept even when the view is missing, so the text still survives a save and
     * restore.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Registers a playlist built with only its id and modes as the manager's current list, then
     * sends the four string-array resource ids and the file name to be expanded and saved. The
     * answer is PLAYLIST_EXPANDED or ERROR. The refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        // Read assets files, populate adapter, then save.
        Intent intent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1626060865_e8b81e76f7_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1626060865_e8b81e76f7/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audioplayer_1626060865_e8b81e76f7_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1626060865_e8b81e76f7_track_files);
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1626060865_e8b81e76f7_track_titles);
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1626060865_e8b81e76f7_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1626060865_e8b81e76f7_track_types);
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626060865_e8b81e76f7_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, and later calls give the existing one the new list. The
     * saved scroll position is then restored, and a launch-time or first-track play is started if
     * the service allows it.
     */
    private void showPlaylist()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1626060865_e8b81e76f7));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        loadSavedScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // This reads as stopped, or paused on another list. For example, a service paused
                // on this same list is left paused, while a stopped service starts the track
                // regardless of its list.
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a launch track, nothing plays unless playFirstOnLoad is set, and the
                // return leaves that flag as it is.
                if (!playFirstOnLoad)
                    return;

                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(0);
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * A named preferences file for the modes, separate from the per-activity preferences used for
     * the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev341420.app412749.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value comes first, then the local list, then the service, then OFF. The saved
     * lookup supplies OFF as its own default, so it yields a mode whenever the preferences object
     * exists, and the later branches apply only without one.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default from preferences and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Parses the PLAYLIST_MODE name written by setShuffleMode. An unknown name throws in the same
     * way.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads from getPreferences, the file private to this activity class, and scrolls to the saved
     * first row, or row 0 when none is saved.
     */
    private void loadSavedScrollPosition()
    {
        SharedPreferences savedListData = getPreferences(Context.MODE_PRIVATE);
        if (savedListData != null)
        {
            int index = savedListData.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, where
     * findFirstCompletelyVisibleItemPosition gives -1. The player state and current track are
     * written alongside, but this class reads back only listIndex.
     */
    private void saveScrollPosition()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences savedListData = getPreferences(Context.MODE_PRIVATE);
        if (savedListData != null)
        {
            SharedPreferences.Editor savedEditor = savedListData.edit();
            if (savedEditor != null)
            {
                savedEditor.putInt("listIndex", index);
                if (playlist != null)
                {
                    savedEditor.putString("playerState", playlist.playerState.name());
                    savedEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                savedEditor.commit();
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared the field.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True means the service holds a list matching this one, not that anything is playing. Every
     * control and receiver here uses it to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a grant only from API 23 on. Earlier versions always report
     * true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option stays. Only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists, the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any stored request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Has two outcomes. When the service holds this list, the seek bar, times and title follow the
     * service, a seek listener is installed and the progress loop starts if it plays. Otherwise
     * every control goes idle and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title has been set or the title is
                    // still no_track, so text set by a broadcast, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    String curPos;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        curPos = TimeFormat.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curPos = "0:00";
                    }
                    setCurrentTimeText(curPos);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00. The seek bar's max above still takes the raw
                    // value.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is set on each refresh. The seek goes to the service only while
                // it still holds this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // No service, or a service on another list: every control is reset and the blink
            // stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is filled
     * before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1626060865_e8b81e76f7_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626060865_e8b81e76f7_playlist.json");
        Audioplayer_1626060865_e8b81e76f7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as -1 from an unbound row, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Nothing is added for an invalid index, so a long-press on a stale row shows no menu.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
        if (ringtoneAllowed && hasTelephony())
            menu.add(CONTEXT_MENU_TYPE_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(CONTEXT_MENU_TYPE_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(CONTEXT_MENU_TYPE_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);

        // Play, pause and stop follow the service only on its current track of this list. The
        // cache entries follow the record of the bound cache service; without one, none is known.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        CacheItem cacheItem = item != null && cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getCacheItem(item.uri) : null;
        boolean downloaded = cacheItem != null && cacheItem.pinned;
        boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);

        // For example, a cacheable, non-live track with no record, or with an unpinned record that
        // is not queued or downloading, gets both download entries.
        if (item != null && item.isCacheable() && !item.source.isLive() && !downloaded && !downloading)
        {
            menu.add(CONTEXT_MENU_TYPE_CACHE_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_TYPE_CACHE_TRACK, index, Menu.NONE, R.string.audio_context_menu_download);
        }

        if (downloading)
            menu.add(CONTEXT_MENU_TYPE_CANCEL_CACHE, index, Menu.NONE, R.string.audio_context_menu_cancel_download);

        // Play appears for any track that is not the service's current one here, or that is
        // current but neither playing nor paused. Resume replaces it only for the paused current
        // track.
        if (!playing && !paused)
            menu.add(CONTEXT_MENU_TYPE_PLAY_TRACK, index, Menu.NONE, R.string.audio_context_menu_play);

        if (paused && !playing)
            menu.add(CONTEXT_MENU_TYPE_RESUME_TRACK, index, Menu.NONE, R.string.audio_context_menu_resume);

        if (playing)
            menu.add(CONTEXT_MENU_TYPE_PAUSE_TRACK, index, Menu.NONE, R.string.audio_context_menu_pause);

        if (playing || paused)
            menu.add(CONTEXT_MENU_TYPE_STOP_TRACK, index, Menu.NONE, R.string.audio_context_menu_stop);

        // Rewind appears for the service's current track, or for any track with a cache record,
        // whose saved progress it resets.
        if (audioService != null && (current || cacheItem != null))
            menu.add(CONTEXT_MENU_TYPE_REWIND_TRACK, index, Menu.NONE, R.string.audio_context_menu_reset);

        if (downloaded)
            menu.add(CONTEXT_MENU_TYPE_DELETE_CACHE, index, Menu.NONE, R.string.audio_context_menu_delete_download);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1626060865_e8b81e76f7_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent class names are read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Back from the write-settings screen, a grant resumes the stored action, which still goes
     * through the storage check. A refusal clears it. Other request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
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
     * Handles the music control buttons and the two indicators. Null views are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this list to the service even when it holds another, starting at the
                // local current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent doIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                doIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                doIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                startService(doIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // With the service on this list, the request goes to the service. Otherwise only the
            // local cursor moves and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between the two modes from the current effective mode and shows a toast.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
            // each.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the playlist index and the group holds the action, as set in
     * onCreateItemContextMenu. Unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_TYPE_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        // Only stores the item and shows the progress dialog. onPrepareDialog for
                        // that dialog starts the lookup from pendingItem.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Write-settings access is checked first. Storage permission follows inside
                    // setRingtoneWithPermission.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
                break;
            case CONTEXT_MENU_TYPE_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                }
                break;
            case CONTEXT_MENU_TYPE_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                }
                break;
            case CONTEXT_MENU_TYPE_SHARE:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            // Falls back to the source name when the item has neither a title nor
                            // a uri.
                            String listening = buildListeningText(trackItem);
                            if (listening.length() == 0)
                                listening = getString(R.string.listening_to, TrackSourceNames.getName(this, sourceId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case CONTEXT_MENU_TYPE_CACHE_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive())
                    {
                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents distinct, since PendingIntents that differ only in extras
                        // would otherwise be shared.
                        int nextId = IdGenerator.next();
                        String title = trackItem.title;
                        Intent doIntent = new Intent("com.mivorio.dev341420.app412749.audio.action.PLAY", null, this, AudioService.class);
                        doIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", index);
                        doIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            doIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_ID", playlist.id);
                        doIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1626060865_e8b81e76f7_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            doIntent.putExtra("com.mivorio.dev341420.app412749.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1626060865_e8b81e76f7_PlaylistManager.createLoadIntent(this, "Audioplayer_1626060865_e8b81e76f7_playlist.json");
                        // The service receives a PendingIntent that starts this player's playlist
                        // load when sent.
                        doIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Enough information to play the cached track once the download completes.
                        PendingIntent playIntent = PendingIntent.getService(this, nextId, doIntent, 0);
                        if (playIntent != null)
                        {
                            // A bound cache service takes the request directly. Otherwise the same
                            // request goes as a DOWNLOAD intent with AUTOPLAY set and the play
                            // intent attached.
                            if (cacheService != null)
                                cacheService.startDownload(trackItem.uri, false, true, playIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_CACHE_TRACK:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive())
                    {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY false.
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                            cacheService.download(trackItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_CANCEL_CACHE:
                // Cancelling needs the bound service. Without it, nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                }
                break;
            case CONTEXT_MENU_TYPE_PLAY_TRACK:
            case CONTEXT_MENU_TYPE_RESUME_TRACK:
                // Resume takes the same path as play. playTrack sends the play action with this
                // index.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_TYPE_PAUSE_TRACK:
                // Pause and stop act only when the index is the service's current track on this
                // list, matching when the menu offers them.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_TYPE_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CONTEXT_MENU_TYPE_REWIND_TRACK:
                if (audioService != null && playlist != null)
                {
                    // The current track is sought to 0 in the service, and its cache progress is
                    // reset when a cache service is bound. Any other track has only its cache
                    // progress reset. The rows redraw only if something was done.
                    boolean seek = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        seek = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        seek = true;
                    }

                    if (seek)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        // Like downloading, deletion goes by intent when no cache service is
                        // bound.
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                        else
                            cacheService.deleteCache(trackItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1626060865_e8b81e76f7_activity_title);

        // The music controls come from a ViewStub. Setting NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Several methods call recyclerView without a null check, so this layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = TrackSourceNames.getDefaultId(this);

        boolean busyWithTrackInfo;
        if (savedInstanceState != null)
        {
            // Restores the dialog and toolbar state written by onSaveInstanceState. A saved
            // pending item also counts as busy with track info.
            busyWithTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = busyWithTrackInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                busyWithTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            busyWithTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is idle, an expandable list is loaded through it and a plain list is
        // built from resources and shown at once. When it is already loading or expanding, this
        // screen waits for its broadcasts.
        if (!Audioplayer_1626060865_e8b81e76f7_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1626060865_e8b81e76f7_track_types,
                    R.array.Audioplayer_1626060865_e8b81e76f7_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is one day, 86400000 ms, normally, and 0 when a track info
                // dialog is showing or pending.
                startPlaylistLoad(!showingTrackInfo && !busyWithTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1626060865_e8b81e76f7/playlist_1";
                Playlist.PlaylistBuilder filled = builder.fromResources(this,
                        R.array.Audioplayer_1626060865_e8b81e76f7_track_files,
                        R.array.Audioplayer_1626060865_e8b81e76f7_track_titles,
                        R.array.Audioplayer_1626060865_e8b81e76f7_track_descriptions,
                        R.array.Audioplayer_1626060865_e8b81e76f7_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerName = getClass().getName();
                playlist = filled.build();
                showPlaylist();
            }
        }
        else
        {
            // On a fresh start the flags come from the resources. After recreation the restored
            // values stay.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1626060865_e8b81e76f7_track_types,
                        R.array.Audioplayer_1626060865_e8b81e76f7_track_files);
            if (Audioplayer_1626060865_e8b81e76f7_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 selects the theme path. onToolbarSwatchReady later tints again with the swatch's text
        // color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two track info dialogs. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as shown.
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling acts only while a task runs, so a cancel after the result arrived
                // does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown in the toolbar with the share icon.
        // Otherwise it is removed from the menu.
        if (shareInToolbar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable lists. A stored animation request starts
        // once the item is found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup, drops the pending item and service reference, and stops
     * the time blink.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink reposts itself on the main looper, holding this screen's views, until stopped.
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean status = false;

        switch (item.getItemId())
        {
            // Always answers with a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so showPlaylist can restore it
                // once the rebuilt list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                status = true;
                break;
            // Each repeat option needs a playlist. Without one the status stays false and super
            // receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;
            case R.id.share:
            {
                String listening = "";
                // The service's now-playing text comes first, skipping the no_track text, plus the
                // uri of a remote track. Then comes the local current item, and last the source
                // name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listening = getString(R.string.listening_to, title);

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (listening.length() > 0)
                            listening += " ";
                        listening += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listening = buildListeningText(playlist.getCurrentItem());

                if (listening.length() == 0)
                    listening = getString(R.string.listening_to, TrackSourceNames.getName(this, sourceId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
                status = true;
                break;
            }
            // The shuffle options leave status false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                status = true;
                break;
            default:
                break;
        }

        return status || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so a recreated screen returns to the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the title and shows each of the five sections, with its heading,
     * line and text, only when its field is non-empty. For the progress dialog, starts the lookup
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView header = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (header != null)
                {
                    String labelText;
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        labelText = trackInfoTitle;
                    else
                        labelText = getString(R.string.track_has_no_title);
                    header.setText(labelText);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the pending layout pass, when the
                            // content has its height. The saved offset is applied only when a
                            // description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams with a new url get a metadata task, and a repeated url shows the dialog
            // at once with no stream info. Other tracks go to an asset or url tag loader. With no
            // pending item, a runnable is posted instead.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isNewInfoUrl(item.uri))
                    {
                        MetadataTask.ResultListener tagAction = new Audioplayer_1626060865_e8b81e76f7$16(this, item);

                        MetadataTask metadataTask = new MetadataTask(tagAction);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Non-live lookups report the track's tags: artist, album and year show with the
                // item's own title and description.
                TrackInfoCallback tagAction = new Audioplayer_1626060865_e8b81e76f7$17(this, item);

                if (item.isAsset())
                {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(tagAction);
                    infoTask = assetLoader;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
                        // or empty folder uses the uri alone, as does no playlist yet (a dialog
                        // restored after recreation while the playlist is still loading).
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws for an asset stored compressed or missing, which lands in
                        // the catch below.
                        assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audioplayer_1626060865_e8b81e76f7$18(this, item));
                        return;
                    }
                }

                UrlInfoLoader urlLoader = new UrlInfoLoader(tagAction);
                infoTask = urlLoader;
                urlLoader.execute(new String[] { item.uri });
                return;
            }

            if (handler != null)
                handler.post(new Audioplayer_1626060865_e8b81e76f7$19(this));
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                boolean sequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int id = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored index is used, since the request itself carries only the code. Pending state is
     * cleared afterwards for every code, whether the permission was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable list, status EXPANDED rebuilds the list and status SAVED reloads it with a
     * one-day maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            ExpandStatus status = Audioplayer_1626060865_e8b81e76f7_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == ExpandStatus.SAVED)
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate. The scroll offset is saved only while the dialog
     * shows, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        if (pendingItem != null)
            b.putParcelable("GettingTrackInfo", pendingItem);

        b.putString("LastBad7Html", lastInfoUrl);

        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);

        b.putBoolean("PlaylistIsExpandable", playlistExpandable);

        b.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a bind is pending or live. The cache service is started
     * before it is bound, so it keeps running after onStop unbinds it. Each receiver is registered
     * only if not already held. The controls are then refreshed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app412749.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app412749.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saved only for an expandable list, and only while the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Audioplayer_1626060865_e8b81e76f7_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // Unbinds also a bind still connecting. Both flags are reset so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared even when no bind succeeded, so the menu and its handlers fall back to intents
        // until the next connection.
        cacheService = null;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so the setters and refreshPlaybackUi look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls' background as it is. The text color always goes to
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int text)
    {
        if (color != -1)
        {
            swatchColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyThemeColor(text);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev341420.app412749.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Takes playlist manager results. LOADED and EXPANDED adopt the manager's current list,
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local list is replaced: true when the service has no list or
                // one matching the old local list. It decides below whether the service gets the
                // new list again.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist loaded = Audioplayer_1626060865_e8b81e76f7_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The modes from preferences replace whatever the loaded list carried.
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again here. An expanded one is not, because its
                    // expand intent already asked the manager to save.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startTimeBlink();
                }
                return;
            }

            if ("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist expanded = Audioplayer_1626060865_e8b81e76f7_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app412749.Audioplayer_1626060865_e8b81e76f7.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String intentStatus = intent.getStringExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS");
                if (intentStatus != null)
                {
                    // valueOf throws for a status name that is not an ExpandStatus constant.
                    ExpandStatus status = ExpandStatus.valueOf(intentStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
        }
    }

    /**
     * Handles playback broadcasts. Every event is dropped unless the service holds a list matching
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return; // Only interested in events from currently playing playlist

            if ("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // On Stopped, a real title is blanked, while no_track stays.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after each state change so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app412749.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a new text is blanked unless
                // no_track is already shown.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitleText(text);
                return;
            }

            if (!"com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app412749.broadcast.ERROR".equals(action))
            {
                // The message becomes the title. refreshPlaybackUi then keeps it, since it is not
                // no_track.
                String msg = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitleText(msg);
            }
        }
    }

    /**
     * Brings this playlist's cache records in line with the cache policy and, when bound, with the
     * audio service, and returns whether any record changed. Pinned records stay pinned only with
     * caching on and the file present. Downloaded unpinned records are pinned under the same test
     * or reset to NONE.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1626060865_e8b81e76f7 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean pinningEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the lists do not match, currentItem is AudioItem.empty(), and the
                    // matches check further down keeps the current-track branch from running.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (!(pinningEnabled && activity.isCachedFileAvailable(cacheItem.fromUri)))
                                {
                                    activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (pinningEnabled && activity.isCachedFileAvailable(cacheItem.fromUri))
                                    activity.cacheService.setPinned(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // s is read from the same CacheItem object fetched above. Queued
                            // records download only when auto-download is on. Records marked
                            // PLAYING or STREAMING that are not the service's current track become
                            // STOPPED.
                            CacheItem.CacheState s = cacheItem.state;
                            if (autoDownloadEnabled && s == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                    activity.cacheService.download(item.uri);
                            }
                            else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update current track status
                        if (matches && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                // A current track that is neither playing nor paused is left
                                // unchanged and does not count as a change.
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the pin rules run, and playing states are
                    // left alone.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (pinningEnabled && activity.isCachedFileAvailable(cacheItem.fromUri))
                                    continue;
                                activity.cacheService.setPinned(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (pinningEnabled && activity.isCachedFileAvailable(cacheItem.fromUri))
                                    activity.cacheService.setPinned(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
