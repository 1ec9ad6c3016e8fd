/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, sends play, pause, seek and
 * mode commands to AudioService, and offers per-row actions: track info, setting a system sound,
 * sharing, and caching through AudioCacheService. The playlist is either built straight from
 * resource arrays in onCreate or delivered by the playlist manager service, whose PLAYLIST_LOADED
 * and PLAYLIST_EXPANDED broadcasts swap in a new object that syncPlaylist hands to the audio
 * service and refreshAdapter displays. onStart binds both services and registers three local
 * receivers. onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so
 * the service and receiver fields mean something only between those two calls. The UI callbacks,
 * the broadcast receivers and the background cache sync task all read the shared playlist,
 * audioService and audioCacheService fields.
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
 * Audio player screen. It lists the playlist and binds to AudioService for playback. It uses the
 * playlist manager service to load, expand and save the playlist, and offers per-track actions:
 * info, ringtone, notification or alarm sound, share and caching.
 */
public class Audioplayer_1626061504_f8c7e91069 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        // Lower-casing happens at run time on a fixed literal, so the result is the same every
        // call; callers ignore the returned value.
        return "Audio"
                .toLowerCase()
                .concat("_event");
    }

    /**
     * True only for MEDIA_MOUNTED; read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        // getExternalStorageState reports the primary shared storage, which is where
        // setSoundFromTrack needs to write.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The running track info task: a MetadataTask for live streams, an AssetInfoLoader for assets,
     * or a UrlInfoLoader otherwise. It is non-null only while a fetch runs. showTrackInfo clears
     * it before the dialog switch, and onDestroy, cancelTrackInfo and the progress dialog's cancel
     * listener cancel it.
     */
    InfoLoader infoLoader;
    /**
     * Compared in isNewBadUrl to decide whether a live stream's metadata is fetched. It is saved
     * and restored across recreation. Declared volatile, so a write made on another thread is seen
     * by later reads on the UI thread.
     */
    volatile String failedStreamUrl;
    /**
     * True from a successful cache bindService in onStart until onStop unbinds or the connection
     * drops. A failed bind leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set only in cacheServiceConnection.onServiceConnected and cleared in onStop. While it is
     * null, the download, cancel and delete actions fall back to service start intents, and the
     * cache entries in the context menu see no cache records.
     */
    private AudioCacheService audioCacheService;

    /**
     * The screen's current playlist. It is replaced whenever the manager reports a load or
     * expansion, and it may be swapped for the service's own object when they match, so the two
     * then share one current index and player state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * A new task is created on each cache service connection. onStop cancels it and clears this
     * field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    private CacheHandle cacheHandle = null;

    protected LinearLayoutManager layoutManager;
    /**
     * Source id used to name the track source in share text when no track text can be built.
     */
    int trackSourceId = -1;
    /**
     * The last vibrant color given to onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarSwatch;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type waiting for a permission result: one of the CONTEXT_SET_* ids, or -1 when nothing
     * is pending. It is paired with pendingTrackIndex and both are always reset together.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist row the pending sound action applies to, or -1 when no action is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Views below are looked up lazily on first use and then reused. titleView and seekBar are
     * cleared in onStop and are looked up again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Starting tint for the player controls. applyToolbarColors replaces it unless it gets -1 and
     * the toolbar theme attribute does not resolve, in which case this starting value stays.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors recomputes
     * it on every call.
     */
    private int secondaryColor = -536870913;

    /**
     * Set first thing in onCreate, because onStart registers and onStop unregisters every receiver
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart and playTrack don't
     * issue a second bind while one is in flight.
     */
    private boolean bindPending = false;
    /**
     * Bound AudioService instance, or null before connection and after onDestroy. Every use checks
     * it for null first.
     */
    private AudioService audioService;

    /**
     * This flag and the three below decide which sound and share entries the context menu offers
     * and whether the matching actions run. The shown code only reads them, so all of them stay
     * on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Read only by onCreateOptionsMenu, which removes the share item when this is false.
     */
    private boolean showShareAction = true;

    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Consumed by onServiceConnected and refreshAdapter as a request to start track 0. onCreate
     * clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Result of Playlist.isExpandable on a fresh start, or the saved value after recreation. It
     * decides whether onRestart refreshes and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu has not been created yet or has no refresh
     * item. startProgress and stopProgress act on it.
     */
    private MenuItem refreshItem;
    /**
     * Set when startProgress runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Toggled by the blink runnable; it holds the visibility the next tick will apply.
     */
    private boolean timeVisible = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1626061504_f8c7e91069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so the value survives recreation of this screen within the same process.
     */
    private static boolean firstRun = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main looper. showTrackInfo relies on this to touch dialogs from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track index requested by the launching intent. -1 means none, and it is reset to -1 once
     * consumed in onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below need the layout to be in place once super.onCreate returns;
        // recyclerView is dereferenced without a null check.
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1626061504_f8c7e91069_activity_title);

        // The controls come from a stub. NO_ID leaves the inflated root with its own layout id
        // instead of overriding it. When nothing is inflated, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub skips this block, and the control lookups below then rely on
        // the views already being in the layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the view tree, so a later findViewById for the stub's
            // id finds the inflated root.
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The field is null on a fresh instance, so this lookup normally runs; setPlayPauseVisible
        // repeats the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next have no fields; onClick tells all control buttons apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The layout must contain this view, because the next lines use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        // A vertical list by default. saveListPosition and restoreListPosition read and scroll it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an id that is already set; -1 means unset.
        if (trackSourceId == -1) {
            // The default id is read from resources through TrackSourceNames.
            trackSourceId = TrackSourceNames.getDefaultId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;

        // These keys must match the ones written in onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            // Restored values from the bundle override the field initializers. A missing boolean
            // key reads as false.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // A missing key gives null, which makes every non-null stream URI count as new in
            // isNewBadUrl.
            failedStreamUrl = savedInstanceState.getString("LastBad7Html");
            // Non-null only when a track info fetch was under way when state was saved;
            // onPrepareDialog for the progress dialog starts that fetch again from this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch also counts as restoring track info.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // The info strings are restored so a track info dialog recreated by the framework
            // shows the same text without fetching again.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not open or its scroll view was missing at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is the last title shown. It may be null when nothing was ever set.
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner started just before recreation is restarted once the new menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The launching intent can carry a track index to start playing once the service and
        // playlist are ready.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation. Only the intent's track index, not this flag, starts playback
        // on a fresh launch.
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no second request is sent.
        // Expandability is computed only on a fresh start; after a restart it comes from the saved
        // state.
        if (Audioplayer_1626061504_f8c7e91069_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start while the manager is busy, no load request is sent; the running
            // operation's broadcast delivers the playlist instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1626061504_f8c7e91069_track_types,
                        R.array.Audioplayer_1626061504_f8c7e91069_track_files);
                // The refresh action is shown exactly when the playlist can be expanded.
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion restarts the spinner; a plain load in progress shows none.
            if (Audioplayer_1626061504_f8c7e91069_PlaylistManager.isExpanding(this)) {
                // Restarts the refresh spinner for an expansion still in progress.
                startProgress();
            }
        } else {
            // No manager operation is running, so this screen decides now whether to load through
            // the manager or build locally.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1626061504_f8c7e91069_track_types,
                    R.array.Audioplayer_1626061504_f8c7e91069_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than one day is refused by default, which makes the
                // manager report PLAYLIST_NOT_LOADED and leads to a fresh expansion.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // When track info was showing or being fetched before the restart, a maximum age
                // of zero is passed instead.
                if (showingTrackInfo || restoringTrackInfo) {
                    // With a zero maximum age any saved playlist counts as stale, so the manager
                    // is asked for new data.
                    maxAgeMillis = 0L;
                }
                // The answer arrives as a broadcast handled by PlaylistManagerReceiver, which
                // onStart registers.
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, with no
                // round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string that expandPlaylist uses.
                builder.id = "Audioplayer_1626061504_f8c7e91069/playlist_6";
                // The four arrays are read in parallel, one entry per track.
                builder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1626061504_f8c7e91069_track_files,
                        R.array.Audioplayer_1626061504_f8c7e91069_track_titles,
                        R.array.Audioplayer_1626061504_f8c7e91069_track_descriptions,
                        R.array.Audioplayer_1626061504_f8c7e91069_track_types);
                // The same expand mode that expandPlaylist sets.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from stored preferences first; see getShuffleMode and getRepeatMode.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Records this class's name as the playlist's owner.
                builder.ownerName = this.getClass().getName();
                // The playlist is ready before the service is bound, so the adapter can show rows
                // at once.
                playlist = builder.build();
                // audioService is still null here because binding starts in onStart, so
                // refreshAdapter only sets up the list and scroll position; any autoplay request
                // is handled once the service connects.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into its own container. onDelayedAdLoad loads into the same container
        // again.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // A missing WindowManager would throw here; only the display itself is checked for null.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no complementary color yet, so colors are derived from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int complementaryColor) {
        // -1 means no vibrant color, which leaves the controls' background unchanged.
        if (vibrantColor != -1) {
            // Kept so later code can reuse the swatch color.
            this.toolbarSwatch = vibrantColor;
            // After inflation the controls root has the stub's id, because NO_ID kept the inflated
            // layout's own id.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        // A -1 complementary color falls back to the toolbar theme inside applyToolbarColors.
        applyToolbarColors(complementaryColor);
    }

    private void applyToolbarColors(int complementaryColor) {
        // -1 is treated as "no color supplied". If the toolbar theme attribute does not resolve
        // either, accentColor keeps its previous value.
        if (complementaryColor == -1) {
            // A theme id of 0 means the attribute did not resolve; then complementaryColor stays
            // -1 and accentColor keeps its last value.
            int toolbarThemeId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // The primary color of the toolbar theme becomes the accent. Example: a dark
                // toolbar theme with a light primary gives light play and pause icons.
                complementaryColor = ScreenUtils.getPrimaryColor(ScreenUtils.createThemedContext(this, toolbarThemeId));
                accentColor = complementaryColor;
            }
        } else {
            // A supplied color is used as is.
            accentColor = complementaryColor;
        }

        // secondaryColor falls back to the accent color when the toolbar theme is not found. The
        // shuffle and repeat indicators use it for their off state.
        secondaryColor = accentColor;
        // Resolved a second time because the first lookup happens only in the -1 branch.
        int toolbarThemeId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The accent is passed in as the fallback for getSecondaryColor.
            secondaryColor = ScreenUtils.getSecondaryColor(ScreenUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }

        // SRC_IN keeps each icon's alpha shape and fills it with the given color, so any drawable
        // tints evenly.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in their off tint; updateShuffleButton and updateRepeatButton
        // later switch to the accent for active modes.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both time labels use the accent, the same as the title.
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when the screen comes back from being stopped, not on first
        // creation.
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded one is expanded again, a
        // saved one is reloaded with the 24 hour limit, and other statuses change nothing.
        if (playlistExpandable) {
            // The ad refresh happens only for expandable playlists, because it sits inside this
            // branch.
            AdManager.refresh();
            // The manager's status is read from storage it owns.
            ExpandStatus expandStatus = Audioplayer_1626061504_f8c7e91069_PlaylistManager.readStatus(this);
            if (expandStatus == ExpandStatus.EXPANDED) {
                // Expanding again rebuilds the playlist from resources and shows the spinner until
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
                expandPlaylist();
            } else if (expandStatus == ExpandStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // A reload uses the one day limit regardless of whether track info was showing.
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Sends the saved playlist file name and the maximum age to the playlist manager service.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The action string must match one the manager service handles; the manager class is named
        // explicitly, so the intent is explicit.
        Intent manageIntent = new Intent(
                "com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1626061504_f8c7e91069_PlaylistManager.class);
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME",
                "Audioplayer_1626061504_f8c7e91069_playlist.json");
        // Callers pass either one day or 0.
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Started, not bound, so the request runs even if this screen stops before it finishes.
        startService(manageIntent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so a change made elsewhere takes effect when the screen comes
        // back.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bind while the first connection is still pending. Both
        // flags are cleared in onStop after unbinding.
        if ((!serviceBound) && (!bindPending)) {
            // Set before bindService so a quick second onStart or a playTrack doesn't bind again.
            bindPending = true;
            // The START action goes with the bind intent. PLAYER_TYPE 0 is the same value the play
            // intents in this class send.
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev341420.app412749.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later on the
            // main thread at audioServiceConnection.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so a download keeps running after onStop unbinds.
        if (!cacheBound) {
            // The same intent is used for start and bind, so the service receives the START action
            // both ways.
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev341420.app412749.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the bind fails, which leaves cacheBound false for the
            // next onStart to retry.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered per start and unregistered in onStop, so a null field means not
        // registered.
        if (audioServiceReceiver == null) {
            // One receiver covers the five playback broadcasts; AudioServiceReceiver tells them
            // apart by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app412749.broadcast.ERROR");
            // The default category is added to every filter in this method.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Local broadcasts reach only receivers in this process.
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService arrive here after setSoundFromTrack starts it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app412749.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // The five playlist manager outcomes share one receiver, which returns after handling
            // each action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls with whatever state is known before the service connects.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so onCreate and refreshAdapter can restore
        // it.
        saveListPosition();
        // Cleared here; it is set again only when the framework asks for a retained instance
        // during a configuration change.
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved on stop unless the manager is already saving or expanding, so no second request is
        // sent while one is running.
        if (playlistExpandable && (!Audioplayer_1626061504_f8c7e91069_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelled so the background scan stops reading activity fields once the screen stops.
        // onPostExecute skips the redraw for a cancelled task.
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the worker thread. The loop checks isCancelled before
            // each item and stops at the next one.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending must be unbound too, because bindService has already registered the
        // connection.
        if (serviceBound || bindPending) {
            // Unbinding may let the service stop when nothing else holds it; a started service
            // keeps running.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unbinding does not call onServiceDisconnected, so the field is cleared here.
        if (cacheBound) {
            // Unbinding does not stop the cache service, because onStart also started it.
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Cleared even when no bind was made, so no cache call runs against a stale instance after
        // stop.
        audioCacheService = null;

        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups after a restart. With seekBar null, the
        // progress loop also ends at its next tick.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public void onDestroy() {
        // Stops a running track info fetch. Clearing pendingItem leaves nothing pending.
        if (infoLoader != null) {
            // cancel(true) interrupts the loader thread; nulling prevents a second cancel.
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        // Only the reference is dropped; onStop already unbound the connection.
        audioService = null;
        // The blink reposts itself on the main looper, holding this screen's views, until stopped.
        blinkController.stop();
        // super.onDestroy runs last, after every task and blink that could still touch views has
        // been stopped.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when it keeps the activity across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass is saved first; the keys written below must not clash with its own keys.
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending. onCreate treats its presence as track info being
        // restored.
        if (pendingItem != null) {
            // A null pendingItem is left out, so getParcelable in onCreate returns null and no
            // fetch restarts.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // This key must match the one read in onCreate.
        outState.putString("LastBad7Html", failedStreamUrl);
        // Saved always, so a closed dialog restores as closed.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog view persists once created, so the lookup works while the dialog is
            // shown.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is captured at save time; onPrepareDialog scrolls back to it
                // after layout.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info strings are saved together even when no dialog is open, so the last fetched
        // text survives recreation.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        // These three flags restore the refresh action and spinner on the new instance.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate restores this title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to supply this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Binding is asynchronous; until onServiceConnected runs, audioService stays null and the UI
     * shows its idle state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference; the result is checked for
            // null before each use below.
            audioService = ((LocalBinder<AudioService>) service).serviceReference.get();
            // serviceBound is set before updatePlaybackUi, which reads audioService for its state.
            serviceBound = true;
            // Draws the service's current state on the controls before the playlist handover
            // below.
            updatePlaybackUi();

            // Resumes the paused-time blink after rebinding to a paused service.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // A playlist not yet loaded skips the handover; PlaylistManagerReceiver does it once
            // the playlist arrives.
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from an earlier screen or a background
                // playback.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is given this one. When the service already
                // holds the same playlist, its object is adopted, so the screen and the service
                // share one current index and state.
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    // A non-matching, non-empty service playlist is left alone, so another
                    // screen's playback continues undisturbed.
                    if (playlist.matches(currentServicePlaylist)) {
                        // Adopting the service's object means later index and state changes on
                        // either side are seen by both.
                        playlist = currentServicePlaylist;
                        // Every handover in this class resets trackIndex and turns off
                        // auto-resume.
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);

                        // The adapter is updated in place so the rows show the adopted object's
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is given this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over pendingAutoPlay. Both are
                // consumed so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // The track number from the launching intent is started once the service is
                    // ready.
                    playTrack(autoPlayTrack);
                    // Reset at once so a reconnect after a restart does not start the same track
                    // again.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Starts the first row when the flag is set and no explicit track was
                    // requested.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn after the handover, when the mode fallbacks can read the
            // service.
            updatePlayerModeControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is reached through the same LocalBinder pattern as AudioService.
            audioCacheService = ((LocalBinder<AudioCacheService>) service).serviceReference.get();
            // Set again here in case the bind result came back false but the connection arrived
            // anyway.
            cacheBound = true;
            // The cache service needs its index and playlist cache file names before any other
            // call.
            audioCacheService.switchTo("audio_cache.dat");
            // Loads this screen's cache file; the method name suggests nothing happens when the
            // file is missing.
            audioCacheService.loadIfNotMissing("Audioplayer_1626061504_f8c7e91069_cache.dat");
            // Each connection starts its own sync. onStop cancels the running one.
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reads its activity field from the background thread, so it has to be set
            // before execute.
            cacheSyncTask.activity = Audioplayer_1626061504_f8c7e91069.this;
            // Executed from the main thread, which AsyncTask requires.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The handle belongs to the connection and is dropped with it.
            cacheHandle = null;
        }
    };

    /**
     * Last text given to setTrackTitle. It is compared with the no_track label to decide whether
     * to overwrite the title, and it is saved in the bundle.
     */
    private String statusText;

    /**
     * Used to gate pause display, seeking, blinking and every service broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False when no service is bound, no playlist is loaded, or the service plays a playlist
        // that doesn't match this one.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, the system write-settings grant is checked at run time.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE means it
     * has none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        // getSystemService may return null on devices without that service; that case counts as
        // having telephony.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // For example, a tablet without a radio reports PHONE_TYPE_NONE, so hasTelephony
            // returns false and the ringtone choice is hidden.
            int phoneType = telephony.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared each time it opens, so the checks follow mode changes made through
        // the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            // A menu item without a submenu is skipped.
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Starts on the "on" item and switches to "off" only for SEQUENTIAL.
                int checkResId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkResId = R.id.shuffle_mode_off;
                }
                // A missing item leaves the group's check where it was.
                MenuItem checkItem = shuffleMenu.findItem(checkResId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // The repeat submenu is handled in the same way as the shuffle one.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF is checked unless another mode matches.
                int checkResId = R.id.repeat_mode_off;
                // getRepeatMode never returns null in the shown code, so the switch always
                // receives a value.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkResId = R.id.repeat_mode_all;
                        break;
                }

                // The checked item reflects the stored or fallback mode, not the service's live
                // setting.
                MenuItem checkItem = repeatMenu.findItem(checkResId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // The superclass keeps its own chance to adjust the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set to false in the cases that also want the superclass to see the item.
        boolean handled = true;

        // Item ids come from audio_list_options_menu and its submenus.
        switch (item.getItemId()) {
            case R.id.stop:
                // Without a bound service, stop does nothing.
                if (audioService != null) {
                    // The stop action string and class come from the service itself, so the intent
                    // matches what the service handles.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // This item only shows a message here; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Stores the scroll position before the playlist is rebuilt.
                saveListPosition();
                // The refresh spinner starts inside expandPlaylist and stops when the expansion
                // result or its error arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                // The mode is stored and applied even though the superclass also sees the item
                // afterwards.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items are consumed here only when a playlist exists. Otherwise they go to
                // the superclass.
                if (playlist != null) {
                    // The repeat items are consumed only when a playlist exists.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Starts empty; each source below adds to it only when it has text.
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no-track label, and appends
                // a space and the URI for web links.
                if (audioService != null && audioService.hasTrack()) {
                    // Checked first because the service knows the live stream text that a playlist
                    // item lacks.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        // Example: now-playing text "Song" becomes the listening_to template
                        // filled with "Song".
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    // The URI is appended only for remote items; local files share text alone.
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    // For a remote item with no text, the URI alone becomes the share text.
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Falls back to the screen's selected row when the service has no track.
                    AudioItem audioItem = playlist.getCurrentItem();
                    // buildNowPlayingText already wraps the text in listening_to, or returns
                    // empty.
                    shareText = buildNowPlayingText(audioItem);
                }
                // Falls back to naming the track source.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackSourceNames.getName(this, trackSourceId));
                }
                // Sent as plain text; the system shows a chooser of apps that accept it.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // Throws ActivityNotFoundException when no app handles ACTION_SEND.
                startActivity(sendIntent);
                break;

            default:
                // Unknown items, including the home button, go to the superclass.
                handled = false;
                break;
        }

        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Both the screen's and the service's playlists get the mode. It is stored under PLAYLIST_MODE
     * by enum name and read back with valueOf, so renaming a ShuffleMode constant breaks stored
     * values.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // With no playlist the mode is still stored in preferences and applied to the service.
        if (playlist != null) {
            // The mode is set on the playlist before shuffle runs.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle off only changes the mode; no reorder happens here.
                playlist.shuffle();
            }
        }

        // The service may hold this very playlist or a separate object; both are updated.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The service's mode is set even when its playlist is the same object as the screen's.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it does not already share the order
                // just produced for the screen's list.
                if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Redraws with the current accent and secondary colors.
        updateShuffleButton(shuffleMode);

        // The mode is stored so getShuffleMode reads it first on later calls and after restarts.
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Stored by enum name; readShufflePref turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Menu items pass null, so only indicator taps show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The off state uses secondaryColor and the on state uses accentColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // The indicator may be absent from the layout, and then only state and preferences change.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps whatever drawable is set; only the tint changes to the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Any future mode besides the two known ones is drawn like SEQUENTIAL.
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The dialog is created and shown at once; no reference is kept, so it is not restored
        // after recreation.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The service, then the screen's playlist, then the REPEAT_MODE preference get the mode,
     * stored by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service is updated first so playback behavior changes even when the screen has
            // no playlist yet.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            // The screen's playlist carries the mode too, which the playlist fallback in
            // getRepeatMode reads.
            playlist.repeatMode = repeatMode;
        }

        // The indicator is redrawn before the preference write.
        updateRepeatButton(repeatMode);

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // readRepeatPref reads this key back, defaulting to OFF when it is absent.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. Active modes use the accent color and OFF uses the
     * secondary color.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // Looked up each call because the view is not cached in a field.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK is the only mode with its own icon.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Example: tapping the indicator in OFF switches to ONE_TRACK, which shows
                    // this icon in the accent color.
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ScreenUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes come from preferences first, so the indicators show the stored choice even before
     * a playlist loads.
     */
    private void updatePlayerModeControls() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Stops the spinner and cancels any deferred start.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            // Collapsing the refresh item's action view ends the spinner that expandActionView
            // showed.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a menu created later from starting a spinner that is no longer
        // wanted.
        startProgressWhenReady = false;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, so a start requested earlier is
     * remembered until then.
     */
    private void startProgress() {
        if (refreshItem != null) {
            // Expanding the action view shows the spinner in place of the refresh icon.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The refresh item isn't available until the options menu is created
            startProgressWhenReady = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // The menu is inflated fresh every time the system creates it.
        MenuInflater inflater = getMenuInflater();
        // The inflated menu contains every item; the ones that do not apply are removed below.
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (!showShareAction) {
            // Removing by id is a no-op when the item is missing.
            optionsMenu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = optionsMenu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh action is shown only for expandable playlists. A deferred spinner start is
        // honored once the item exists.
        if (needRefreshAction) {
            // Kept in a field so startProgress and stopProgress can reach the item later.
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            // Cleared so startProgress and stopProgress don't act on an item from an older menu.
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. Artist, album and
     * year are blanked so an earlier track's values do not linger.
     */
    void applyTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Compared by reference with ShoutcastInfo.empty(), the same value passed in when no
        // metadata is fetched.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // The platform line separator joins the stream lines.
            String nl = System.getProperty("line.separator");

            // With a song title, the dialog title is the item title, a blank line, then the song
            // title. For example "Radio" and "Song" become "Radio", an empty line, and "Song".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // Shown as the dialog's title text.
                infoTitle = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
            } else {
                // An empty song title leaves just the item title.
                infoTitle = audioItem.title;
            }

            // A serverStatus of 0 shows offline; any other value shows online.
            infoShoutcast = getString(shoutcastInfo.serverStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            // Without metadata, no stream section is shown, because an empty string hides it in
            // onPrepareDialog.
            infoTitle = audioItem.title;
            infoShoutcast = "";
        }
        // Artist, album and year are always blank after this call, so onPrepareDialog hides those
        // sections.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // Copied as is; formatTrackInfo trims it and turns null into an empty string.
        infoDescription = audioItem.description;
    }

    /**
     * Stops the lookup, so the item is no longer saved as pending.
     */
    void cancelTrackInfo() {
        // cancel(true) interrupts a loader thread that is still running.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        // Also cleared when no loader is running, so a saved state never carries a stale request.
        pendingItem = null;
    }

    /**
     * Missing tags read as empty text, and the rest is trimmed.
     */
    void formatTrackInfo() {
        // Null becomes "", so the length checks in onPrepareDialog hide empty sections.
        infoTitle = infoTitle == null ? "" : infoTitle.trim();
        infoArtist = infoArtist == null ? "" : infoArtist.trim();
        infoAlbum = infoAlbum == null ? "" : infoAlbum.trim();
        infoYear = infoYear == null ? "" : infoYear.trim();
        infoShoutcast = infoShoutcast == null ? "" : infoShoutcast.trim();
        infoDescription = infoDescription == null ? "" : infoDescription.trim();
    }

    /**
     * A newly opened track always starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // Only the stored value resets; the scroll view moves the next time onPrepareDialog runs.
        trackInfoScrollY = 0;
    }

    /**
     * Scroll offset of the track info dialog. It is saved in the bundle and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of the track info dialog, created once in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open. It is cleared by the dialog's button
     * and cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it, the progress dialog's
     * onPrepareDialog reads it, and completion or cancellation clears it.
     */
    AudioItem pendingItem;
    /**
     * The info strings are filled by applyTrackInfo or by the loaders' callbacks, and
     * onPrepareDialog shows each one only when it is non-empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Null is returned for ids this class and the superclass don't create, and showDialog then
        // fails.
        Dialog dialog = null;

        // The managed dialog framework calls this once per id, until removeDialog discards the
        // dialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Built once per dialog id. Both the button and cancel clear showingTrackInfo, so
                // a closed dialog is not saved as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is inflated with no parent, so the dialog's own layout params apply.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag makes onSaveInstanceState record the dialog as
                            // closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate ProgressDialog has no percentage; it stays until removeDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Cancelable by default, so the back key reaches the cancel listener below.
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and clears pendingItem, so a restart does not
                // resume it. removeDialog discards the dialog so it is built anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                // Ids this class doesn't handle go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The framework calls this before every showing, including after recreation, so the fields
        // decide what appears.
        super.onPrepareDialog(id, dialog);

        // The track info dialog only fills in fields here; the progress dialog starts a fetch here
        // instead.
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                // Each lookup may be null if the layout lacks that id; every section checks before
                // use.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title label rather than a
                    // blank.
                    textView.setText(infoTitle != null && infoTitle.length() > 0
                            ? infoTitle : getString(R.string.track_has_no_title));
                }

                // The artist section; the album, year, stream and description sections below
                // follow the same show-or-hide pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Empty after applyTrackInfo, so this section shows only when a loader callback
                // filled in an artist.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album section, same pattern.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year section, same pattern.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Stream section, filled by applyTrackInfo when metadata was fetched.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description section, the last in the dialog; only this section restores the
                // scroll offset.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll view is looked up only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the offset applies after layout. Scrolling earlier would
                            // be limited by content that has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingItem. Every outcome removes the progress dialog, and all
            // but a missing item show the info dialog.
            final AudioItem item = pendingItem;
            // Copied into a final local so the callbacks keep the item even after the field is
            // cleared.
            if (item != null) {
                // A live stream's metadata is fetched only when its URI differs from failedStreamUrl.
                // Otherwise the dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    if (isNewBadUrl(item.uri)) {
                        // Set again so a recreation during the fetch can resume it.
                        pendingItem = item;
                        // The listener receives this activity and the item, and reports the
                        // metadata back when the task finishes.
                        MetadataTask.ResultListener metadataListener = new Audioplayer_1626061504_f8c7e91069$16(this, item);
                        // Stored in infoLoader so cancel paths can stop it.
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        infoLoader = metadataTask;
                        // Runs off the UI thread with the stream URI as its only parameter.
                        metadataTask.execute(new String[] { item.uri });
                        // The progress dialog stays up until the listener reports back.
                        return;
                    }
                    // The same URI as failedStreamUrl opens the dialog at once without metadata.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Non-live items also record the pending item before their loader starts.
                pendingItem = item;

                // One callback serves both the asset loader and the URL loader.
                TrackInfoCallback listener = new Audioplayer_1626061504_f8c7e91069$17(this, item);

                if (item.isAsset()) {
                    // Reads tags from a packaged asset through its file descriptor.
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                    infoLoader = assetInfoLoader;
                    try {
                        // Asset items store a path relative to the playlist folder.
                        String fromUri = item.uri;
                        // A null playlist means no folder, so the bare URI is used as the asset
                        // path.
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3". A null
                        // or empty folder leaves the URI alone, as does no playlist yet (a dialog
                        // restored after recreation while the playlist is still loading).
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                        // openFd throws when the asset is missing or stored compressed in the
                        // package.
                        assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own fields.
                        e.printStackTrace();

                        // Cleared before the posted runnable, so a save during the wait records
                        // nothing pending.
                        infoLoader = null;
                        pendingItem = null;
                        // The field is final and set at construction, so this check always passes.
                        if (handler != null) {
                            // Posted rather than run inline, because this method is still inside
                            // onPrepareDialog for the progress dialog.
                            handler.post(new Audioplayer_1626061504_f8c7e91069$18(this, item));
                        }
                    }
                    // Returns so the URL loader below never runs for asset items.
                    return;
                }

                // Anything neither live nor an asset is fetched by its URI.
                UrlInfoLoader urlInfoLoader = new UrlInfoLoader(listener);
                infoLoader = urlInfoLoader;
                // Runs in the background; its callback ends in showTrackInfo on the main looper.
                urlInfoLoader.execute(new String[] { item.uri });
            } else {
                // With no item, the progress dialog is removed and a toast says so.
                if (handler != null) {
                    handler.post(new Audioplayer_1626061504_f8c7e91069$19(this));
                }
            }
        }
    }

    /**
     * Clears loader state immediately and defers the dialog switch to handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared on the calling thread at once, so a state save before the post runs does not
        // resume the fetch.
        infoLoader = null;
        pendingItem = null;

        // The field is final and set at construction, so the post always happens.
        if (handler != null) {
            // Loader callbacks may arrive off the main thread; the post moves the dialog work onto
            // it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so the next fetch builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Fills the info fields before showDialog triggers onPrepareDialog, which
                    // reads them.
                    applyTrackInfo(item, shoutcastInfo);
                    // A new dialog starts at the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog's showingTrackInfo check passes.
                    showingTrackInfo = true;
                    // The dialog is created on first use and refilled by onPrepareDialog every
                    // time.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null or empty name, or no bound cache service, counts as not cached.
     */
    private boolean isFileCached(String fileName) {
        // Starts false, so every early case counts as not cached.
        boolean cached = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            // The cache service maps a name to a file path inside its cache directory.
            String filePath = audioCacheService.getItemPath(fileName);
            File file = new File(filePath);
            // Only the file's existence counts; its size and content are not checked.
            cached = file.exists();
        }
        return cached;
    }

    /**
     * A null URL is never new. Otherwise "new" means different from failedStreamUrl.
     */
    private boolean isNewBadUrl(String badUrl) {
        // Example: with failedStreamUrl "a", the URI "a" gives false and "b" gives true; a null
        // URI gives false.
        boolean isNew = (badUrl != null);
        if (isNew) {
            isNew = !badUrl.equals(failedStreamUrl);
        }
        return isNew;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // The adapter reports a row index, which playTrack also makes the playlist's current
        // index.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position leaves the menu empty, so no menu appears.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The header shows the track title, and track info is offered only when the item
                // exists.
                contextMenu.setHeaderTitle(audioItem.title);
                // The group id carries the action and the item id carries the row position.
                // onContextItemSelected depends on this split.
                contextMenu.add(CONTEXT_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header, and track info is not offered.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice is offered only on devices with telephony.
            if (allowRingtone && hasTelephony()) {
                contextMenu.add(CONTEXT_SET_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            // Notification and alarm sounds don't depend on telephony.
            if (allowNotification) {
                contextMenu.add(CONTEXT_SET_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                contextMenu.add(CONTEXT_SET_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Offered for any row, including live streams.
            if (allowShare) {
                contextMenu.add(CONTEXT_SHARE_TRACK, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

            // Cache and player entries, each shown only where onContextItemSelected acts on it.
            boolean cacheable = audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive();
            // The cache record is fetched only when the service is bound and knows the URI.
            CacheItem cacheItem = audioItem != null && audioCacheService != null && audioCacheService.hasItem(audioItem.uri)
                    ? audioCacheService.getCacheItem(audioItem.uri) : null;
            // A pinned record counts as downloaded.
            boolean downloaded = cacheItem != null && cacheItem.pinned;
            // Example: a QUEUED record counts as downloading, so Cancel download is shown and the
            // two download entries are hidden.
            boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            // playlist is non-null here because of the outer check.
            boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Example: the service playing row 2 of this playlist makes row 2 current and playing,
            // so it offers Pause, Stop and Reset.
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            // Download choices appear only for cacheable, non-live items that are neither pinned
            // nor in progress.
            if (cacheable && !downloaded && !downloading) {
                contextMenu.add(CONTEXT_CACHE_AND_PLAY, position, Menu.NONE,
                        R.string.audio_context_menu_download_and_play);
                contextMenu.add(CONTEXT_CACHE_START, position, Menu.NONE,
                        R.string.audio_context_menu_download);
            }
            // Cancel download is offered only while a record is queued or downloading.
            if (downloading) {
                contextMenu.add(CONTEXT_CACHE_STOP, position, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
            }
            // Play is offered for any row that isn't the service's current playing or paused
            // track.
            if (!playing && !paused) {
                contextMenu.add(CONTEXT_PLAY, position, Menu.NONE,
                        R.string.audio_context_menu_play);
            }
            // Resume appears only for the current track while it is paused.
            if (paused && !playing) {
                contextMenu.add(CONTEXT_RESUME, position, Menu.NONE,
                        R.string.audio_context_menu_resume);
            }
            // Pause appears only while the current track plays.
            if (playing) {
                contextMenu.add(CONTEXT_PAUSE, position, Menu.NONE,
                        R.string.audio_context_menu_pause);
            }
            // Stop is offered for the current track whether it plays or is paused.
            if (playing || paused) {
                contextMenu.add(CONTEXT_STOP, position, Menu.NONE,
                        R.string.audio_context_menu_stop);
            }
            // Reset appears for the current track, or for any row that has a cache record.
            if (audioService != null && (current || cacheItem != null)) {
                contextMenu.add(CONTEXT_CACHE_RESET, position, Menu.NONE,
                        R.string.audio_context_menu_reset);
            }
            // Delete download appears only for pinned records.
            if (downloaded) {
                contextMenu.add(CONTEXT_CACHE_DELETE, position, Menu.NONE,
                        R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position. -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action, as set in onCreateItemContextMenu.
        int groupId = item.getGroupId();
        // Groups not listed here, such as the superclass's own, fall to the default branch.
        switch (groupId) {
            case CONTEXT_TRACK_INFO:
                // With no playlist the choice does nothing.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        // Shows the progress dialog, whose preparation starts the fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_SET_RINGTONE:
                // Each sound action checks write-settings access first. Without it the user is
                // sent to the system screen, and the action resumes in onActivityResult.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(CONTEXT_SET_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_SET_NOTIFICATION:
                // Same flow as the ringtone case, with the notification sound type.
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(CONTEXT_SET_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_SET_ALARM:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_SET_ALARM, position);
                    } else {
                        requestWriteSettings(CONTEXT_SET_ALARM, position);
                    }
                }
                break;
            case CONTEXT_SHARE_TRACK:
                // Row sharing ignores what the service is playing and uses only this row's item.
                if (allowShare) {
                    // Stays null on any failure, so no share screen opens after an error toast.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Example: title "Song" and artist "Band" give the listening_to text
                            // for "Song (Band)".
                            String shareText = buildNowPlayingText(audioItem);
                            // Empty when the item has neither title nor URI; the track source name
                            // is then used instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackSourceNames.getName(this, trackSourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            // A null item at a valid index is reported rather than ignored.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // startActivity runs only after an intent has been built.
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CONTEXT_CACHE_AND_PLAY:
                // A null playlist makes this choice do nothing.
                if (playlist != null) {
                    // Rechecked here because the playlist may have changed since the menu was
                    // built.
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Distinct request codes keep this PendingIntent and the load one from
                        // matching each other or earlier ones, because extras alone do not make
                        // PendingIntents distinct.
                        int requestCode = IdGenerator.next();
                        // Captured once so the id below comes from the same object.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // This intent will later start AudioService to play this row, once the
                        // cache service fires it.
                        Intent intent = new Intent(
                                "com.mivorio.dev341420.app412749.audio.action.PLAY", null, this, AudioService.class);
                        // The row index lets the service pick the track once the playlist is
                        // known.
                        intent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", position);
                        // The same player type as the bind intent in onStart.
                        intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            // Lets the service check that the playlist it holds is the one this
                            // index refers to.
                            intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager's action prefix is passed along so the service can build
                        // manager intents itself.
                        intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1626061504_f8c7e91069_PlaylistManager.getActionPrefix());

                        // A null or empty title is left out, not sent as an empty extra.
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev341420.app412749.extra.TITLE", title);
                        }
                        // The load intent for the saved playlist file is carried inside the play
                        // intent.
                        Intent loadIntent = Audioplayer_1626061504_f8c7e91069_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1626061504_f8c7e91069_playlist.json");
                        // Flags 0 mean a matching existing PendingIntent is reused as is; the
                        // fresh request code keeps this one from matching older ones.
                        intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Wraps the play intent so the cache service can start playback later on
                        // this app's behalf.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // Getting no PendingIntent stops the action with an error toast before any
                        // download starts.
                        if (playIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Leaves the switch, so the method still returns true.
                            break;
                        }

                        // A bound cache service is called directly. Otherwise the download goes
                        // through a service start intent carrying the same autoplay PendingIntent.
                        if (audioCacheService != null) {
                            // The bound call receives the URI and the same autoplay PendingIntent.
                            audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_CACHE_START:
                // A download without autoplay.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // The same eligibility rule as in onCreateItemContextMenu.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // When unbound, the download is sent as a service command without
                        // autoplay.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            // The bound path passes only the URI.
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_STOP:
                // Cancelling needs a bound cache service; otherwise the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancellation is keyed by URI, like every other cache call here.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_PLAY:
            case CONTEXT_RESUME:
                // Play and resume share one path: playTrack sends a play intent for the row, which
                // the service treats as a resume when that track is paused.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist. Auto-start is switched off first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The same reset as every other handover before a command.
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);

                    // The pause action string comes from the service.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_STOP:
                // Same row check as pause, so stopping another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);

                    // Stop goes through a start intent, like every other command here.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_CACHE_RESET:
                // Needs a bound audio service even for rows that are not playing.
                if (audioService != null && playlist != null) {
                    // Tracks whether any reset happened, so the rows are redrawn only then.
                    boolean changed = false;
                    // For the track being played, playback also seeks to 0. For any other track
                    // only the stored cache position is reset. Rows are redrawn only when
                    // something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        // Seeks the live player back to the start.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // The stored position is reset too, so the row shows no progress.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // For other rows only the stored position is cleared.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn so their progress display updates.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_DELETE:
                // The record is deleted by URI, through the bound service or a start intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // An unbound cache service is reached through a DELETE start intent.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            // The bound path deletes directly.
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass, which may handle its own items.
                return super.onContextItemSelected(item);
        }
        // Every case above counts as handled, even when it did nothing.
        return true;
    }

    /**
     * soundType doubles as the permission request code, so onRequestPermissionsResult can tell
     * which sound to set. The pending values are kept for that callback.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored first so the dialog listener and the permission callback can find the request.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is sent only after the user confirms. Declining
            // or cancelling clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is BUTTON_POSITIVE or BUTTON_NEGATIVE from
                                // showConfirmDialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, so the field
                                        // must still hold the sound type when the user taps OK.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1626061504_f8c7e91069.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so no later
                                        // callback acts on it.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling with back or a tap outside also clears the pending
                                // request.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The sound type serves as the request code, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(
                        this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending action
            // is cleared.
            switch (soundType) {
                case CONTEXT_SET_RINGTONE:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_SET_NOTIFICATION:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_SET_ALARM:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package after confirmation. The pending
     * values remain for onActivityResult.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        // Stored for onActivityResult, which resumes the action after the settings screen returns.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // The user confirms before leaving the app for the system screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action opens the system screen where the user grants
                                // write-settings access to one app.
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package part must name this app's package, or the system
                                // opens the wrong app's page.
                                Uri uri = Uri.parse("package:com.mivorio.dev341420.app412749");
                                writeIntent.setData(uri);
                                // The result comes back to onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-checks the permission rather than trusting resultCode. The pending action resumes
        // only when both values are set.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The settings screen gives no useful result code, so access is checked again.
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Both values must still be set; a cleared request does nothing.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    // This may in turn ask for storage permission, which continues in
                    // onRequestPermissionsResult.
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Without the grant the request is dropped.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes reach the superclass too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // requestCode is the sound type passed by setSoundWithPermission. Any other code goes to
        // the superclass.
        switch (requestCode) {
            case CONTEXT_SET_RINGTONE: {
                // The result arrays are empty when the request is interrupted; that counts as
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the row stored by setSoundWithPermission.
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Codes that aren't sound types go to the superclass, but the pending fields below
                // are still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, whether granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void setSoundFromTrack(int trackIndex, int soundType) {
        // Checks run in order: external storage, playlist, valid index, not a live stream, then
        // telephony for ringtones. Each failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            // The service writes the sound file to shared storage, so an unmounted volume stops
            // here.
            if (playlist != null) {
                // An invalid index gives a null item, which leads to the error toast below.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // The sound type's label is filled into the message, for example the
                        // ringtone label.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are allowed
                    // without it.
                    if (!hasTelephony()) {
                        // Without telephony, only the ringtone is refused.
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The work runs in SetRingtoneService, and the result comes back as a
                    // broadcast to SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The whole item is sent, so it must be Parcelable or Serializable.
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The folder lets the service find asset tracks, which are stored relative to
                    // it.
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", soundType);

                    // Started, not bound, so the work completes even if this screen goes away.
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Shows which sound could not be set, for example the alarm label.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types. Callers
     * pass only those.
     */
    private String getSoundTypeName(int soundType) {
        // Maps each RingtoneManager type to its label resource.
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Any other value throws IllegalArgumentException; setSoundFromTrack passes only
                // the three known types.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        // The label is read from resources.
        return getString(nameResId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Title "Song" with album "Best" gives "Song (Best)"; adding artist "Band" gives "Song (Band,
     * Best)". Web links get a space and the URI appended. Without a title the URI alone is used,
     * and a null item gives empty text. A non-empty result goes through listening_to; an empty one
     * is returned as is, so the caller's fallback text applies.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty, so a null item or one with no title and no URI yields "".
        String nowPlayingText = "";
        // The title is required for the full form; without it only the URI is used.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            // Each part counts only when it is non-null and non-empty.
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The title comes first and the optional parts follow in parentheses.
            nowPlayingText = audioItem.title;
            // The parentheses appear only when at least one of artist, album or year is present.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                // The order is always artist, then album, then year, separated by ", ".
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else {
                    // Without an artist, the album leads and the year follows it.
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        // With only a year, the year alone fills the parentheses.
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                }
                // Closes the group opened above.
                nowPlayingText += ")";
            }

            // Remote items get their URI appended, so a shared stream link stays usable.
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + audioItem.uri;
            }
        } else {
            // Reached when the item or its title is missing; only a non-empty URI is used then.
            String fromUri = audioItem != null ? audioItem.uri : "";
            // A null URI counts as empty.
            if (fromUri != null && fromUri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        // Wrapped in listening_to only when there is text, so callers can test length() == 0 for
        // their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Called on the Stopped state; it also restores the seek bar reference that onStop cleared.
     */
    private void resetSeekBar() {
        // Looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time label goes back to the start along with the bar.
        setCurrentTime("0:00");
    }

    private void setPlayPauseVisible(boolean visible) {
        // Pause can be shown only while this screen's playlist is the one playing. In every other
        // case the play button is shown.
        visible = visible && isPlayingCurrentPlaylist();

        // A lazy lookup, because the field may still be null after onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The two buttons are always opposite: exactly one of them is visible.
            if (!visible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // The pause button shows only when visible survived the check against this playlist.
        if (pauseButton != null) {
            if (!visible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when the service reports Paused for this playlist.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Leaves the time visible so a stopped blink never leaves it hidden.
     */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up by setCurrentTime.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            // Forced visible, because a stop in mid-blink could otherwise leave the time hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time text to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime has looked up the view.
            if (currentTimeView != null) {
                // Example: with timeVisible false the view goes INVISIBLE and the flag becomes
                // true, so the next tick shows it again.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after each tick, so successive ticks alternate.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Redraws the seek bar, times, title and play and pause buttons from the bound service. It
     * runs on start, on connect, on play and on playlist changes.
     */
    private void updatePlaybackUi() {
        // Looked up afresh on each call, which undoes the null set in onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with another playlist playing, the controls go to an idle state
            // and the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Disabled so no drag can seek another playlist's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The title switches to the no_track label.
                setTrackTitle(getString(R.string.no_track));

                // Any paused blink stops and the time is left visible.
                stopBlink();

                // Rows are redrawn so none keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Enabled again once this playlist is playing.
            seekBar.setEnabled(true);
            // A service with no track leaves the bar at 0 and skips the time labels.
            if (audioService.hasTrack()) {
                // Duration and position use the same unit, so progress maps straight onto the bar.
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached or
                // nothing meaningful is shown. This keeps an error or stream text set by a
                // broadcast. Clearing titleView in onStop and playTrack forces this refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position, which shows as the start.
                int currentPosition = audioService.getPosition();
                // Example: a position of 65000 fills the bar in proportion to the duration and
                // goes through TimeFormat for the label.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Fetched again for the total time label.
                int audioItemTotalTime = audioService.getDuration();
                // A duration of -1 shows as 0:00.
                setTotalTime(audioItemTotalTime != -1
                        ? TimeFormat.format(audioItemTotalTime) : "0:00");

                // Paused or preparing tracks get no loop; the Playing broadcast starts one through
                // updatePlaybackUi.
                if (audioService.isPlaying()) {
                    // The progress loop starts only while playing and stops itself once playback
                    // stops.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // A track-less service shows an empty bar.
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist. The
                    // time text follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        // Seeks only while this playlist plays, so dragging never moves another
                        // playlist's track.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // Tracks the thumb for user drags; programmatic changes skip this block.
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown while playing, play otherwise.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Caches the label on first use. The blink runnable and stopBlink depend on this field being
     * set.
     */
    private void setCurrentTime(String currentTime) {
        // Looked up lazily; the field stays null when the layout lacks the view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view != null) {
            // Ids come from the controls' layout; every button was given this listener in
            // onCreate.
            switch (view.getId()) {
                case R.id.play:
                    // Without a bound service, play does nothing.
                    if (audioService != null) {
                        // The screen's playlist replaces whatever the service held, even another
                        // screen's playlist.
                        audioService.setPlaylist(playlist);
                        // The same reset as every other handover.
                        audioService.trackIndex = 0;

                        // The action string comes from the service, and the intent is aimed at its
                        // class.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts at the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // The same player type as the bind intent.
                        intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                        // Playback starts through onStartCommand; the UI updates when the service
                        // broadcasts its new state.
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause is sent even when the service plays another playlist.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // The stop id is handled here too, if a layout gives a stop button this
                        // listener.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When this playlist is the one playing, previous and next go to the service.
                    // Otherwise only the local selection moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // With nothing playing, previous only moves the selection in the screen's
                        // playlist.
                        if (playlist != null) {
                            // The move is local; the service is not told.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // When this playlist is playing, the service advances; otherwise only the
                    // selection moves.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // MANUAL marks the step as user driven.
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The stored mode is read so the toggle works even before a playlist exists.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Example: SEQUENTIAL becomes SHUFFLE with the shuffle-on toast; any other
                    // mode becomes SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat is read with the same precedence as shuffle.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
        // when readShufflePref returns null, which happens only without a preferences object.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        // readShufflePref returns null only without a preferences object.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode, with OFF as the last default.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        // Null only when the preferences object is missing, as for shuffle.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created lazily with an empty text, then reused.
            if (toast == null) {
                // The application context isn't used, so the Toast refers to this activity.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // This file holds the shuffle and repeat modes; list position
        // lives in the activity's own preferences.
        return getSharedPreferences("com.mivorio.dev341420.app412749.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (playerPrefs != null) {
            // An absent key reads as OFF, so a fresh install never returns null.
            String name = playerPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws on a stored name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (playerPrefs != null) {
            // An absent key reads as SEQUENTIAL.
            String name = playerPrefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws on a stored name that is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the player
        // preferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the first row when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                // scrollToPosition brings the row into view but doesn't set an exact offset.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Before onCreate has set the layout manager, nothing is saved.
        if (layoutManager != null) {
            // -1, meaning no fully visible row, is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            // The same per-activity file that restoreListPosition reads.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Example: with rows 4 to 9 fully visible, 4 is stored.
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // Player state is stored by enum name, next to the current index and
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        // -1 is stored when no row is current.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // A synchronous write on the main thread, so the position is on disk before
                    // the screen stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It drops out on the first tick
     * after playback stops or after seekBar is cleared.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // An unbound service ends the loop at once.
            if (audioService != null) {
                // A null seekBar, set in onStop, ends the loop without reposting.
                if (seekBar != null) {
                    // Polled every tick, because playback moves without broadcasts.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormat.format(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows the start.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Reposted only while playing, so pause or stop ends the loop at the next
                    // tick.
                    if (audioService.isPlaying()) {
                        // The same runnable instance is reposted, with a fixed one second delay.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed to the manager before the EXPAND request is sent, and the spinner
     * starts right away.
     */
    private void expandPlaylist() {
        // The application context keeps the intent independent of this activity instance.
        Intent manageIntent = new Intent(
                "com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1626061504_f8c7e91069_PlaylistManager.class);

        // An empty playlist carrying only id and modes; the manager fills it from the resource
        // arrays passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1626061504_f8c7e91069/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        // Handed over through the manager's static field, which the manager reads when it handles
        // EXPAND.
        Audioplayer_1626061504_f8c7e91069_PlaylistManager.setLoadedPlaylist(builder.build());

        // The resource ids of the same four arrays onCreate reads directly for non-expandable
        // playlists.
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1626061504_f8c7e91069_track_files);
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1626061504_f8c7e91069_track_titles);
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1626061504_f8c7e91069_track_descriptions);
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1626061504_f8c7e91069_track_types);
        // The same file name used for load and save.
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME",
                "Audioplayer_1626061504_f8c7e91069_playlist.json");
        // Asks the manager to save after expanding, so a later start can load the result.
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
        startService(manageIntent);

        // The spinner shows now, or as soon as the menu exists.
        startProgress();
    }

    private void savePlaylist() {
        // The same explicit target as the other manager requests.
        Intent manageIntent = new Intent(
                "com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1626061504_f8c7e91069_PlaylistManager.class);
        // Must match the file name requestPlaylistLoad uses, or a later load finds nothing.
        manageIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME",
                "Audioplayer_1626061504_f8c7e91069_playlist.json");
        // Save playlist for later
        Audioplayer_1626061504_f8c7e91069_PlaylistManager.setLoadedPlaylist(playlist);

        // Saving runs in the manager service; its PLAYLIST_SAVED broadcast changes nothing here.
        startService(manageIntent);
    }

    private void playTrack(final int trackIndex) {
        // A null playlist leaves only the service path below, which also needs an adapter row.
        if (playlist != null) {
            // The index moves even when playback cannot start, so the selection follows the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter holds the playlist given in refreshAdapter or onServiceConnected.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter or an index without an item stops the command.
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;

        // Needs both a row item at trackIndex and a bound service, otherwise nothing is sent.
        if (audioItem != null && audioService != null) {
            // The screen's playlist replaces the service's before the play command.
            audioService.setPlaylist(playlist);
            // The same reset as every other handover.
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);

            // The play action string comes from the service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1626061504_f8c7e91069.this, audioService.getClass());
            // The row index goes in the extra; the service reads the track from its playlist.
            intent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", trackIndex);
            // Started as well as bound, so playback continues after this screen unbinds.
            startService(intent);

            // Clearing titleView makes updatePlaybackUi overwrite the title with the new track's
            // text.
            titleView = null;

            // When not yet bound, binds with the same play intent so the UI catches up when the
            // connection arrives. Otherwise the UI refreshes at once.
            if (!serviceBound) {
                // Marked pending so onStart doesn't bind a second time.
                bindPending = true;
                // Binds with the play intent so onServiceConnected can redraw once the service is
                // up.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the UI refreshes at once.
                updatePlaybackUi();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app412749.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void syncPlaylist(Playlist freshPlaylist) {
        // Does nothing until the service is bound and a fresh playlist exists.
        if (audioService != null && freshPlaylist != null) {
            // The service may hold the screen's old playlist, another screen's playlist, or
            // nothing.
            Playlist currentServicePlaylist = audioService.getPlaylist();

            // A service with no playlist skips straight to receiving the fresh one.
            if (currentServicePlaylist != null) {
                Playlist.init();

                // When the service's playlist no longer matches the screen's previous playlist in
                // content, its current track must be carried into the fresh playlist. If the
                // service's playlist is not the same playlist as the fresh one either, the service
                // is left untouched.
                if (!currentServicePlaylist.isSameInstance(playlist)) {
                    // A playlist that matches neither the old nor the fresh one belongs to other
                    // playback and is left alone.
                    if (!currentServicePlaylist.matches(freshPlaylist)) {
                        // Don't update the service playlist if it doesn't match
                        // the old playlist from the UI nor the new playlist
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the fresh list,
                    // first by identity and then by URI.
                    int serviceTrackIndex = currentServicePlaylist.getCurrentIndex();
                    // Example: the service index points at row 3 but the service now plays another
                    // item, so that index is rejected and the item is searched for.
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(currentServicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        // The item the service is actually playing, which may be null.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Identity lookup first.
                            serviceTrackIndex = freshPlaylist.indexOf(audioItem);
                            if (serviceTrackIndex == -1) {
                                // Example: the same file reloaded as a new object is found by its
                                // URI.
                                serviceTrackIndex = freshPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            // No current item leaves no index to carry over.
                            serviceTrackIndex = -1;
                        }
                    }

                    // A failed lookup leaves -1, so the fresh playlist keeps its own current
                    // index.
                    if (freshPlaylist.isValidIndex(serviceTrackIndex)) {
                        // Example: a track the service plays at row 3 of its old list that sits at
                        // row 5 of the fresh one makes row 5 current.
                        freshPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The fresh playlist takes the service's player state, so the state survives the
                // swap.
                freshPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached when the service has no playlist or the checks above passed. trackIndex is
            // reset to 0 on every handover, as everywhere else in this class.
            audioService.setPlaylist(freshPlaylist);
            // The same reset as every other handover in this class.
            audioService.trackIndex = 0;
        }
    }

    private void refreshAdapter() {
        // Called before onCreate finds the list, this does nothing.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            // This activity serves as context, click listener and context menu listener, and each
            // row uses this screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1626061504_f8c7e91069));
        } else {
            // Later calls reuse the adapter so rows update in place.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position stored by saveListPosition.
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or is paused on a different playlist,
        // so it never interrupts this playlist. Once checked, the request is cleared whether or
        // not playback started.
        if (playlist != null && audioService != null) {
            // An explicit track from the intent takes precedence over pendingAutoPlay.
            if (autoPlayTrack >= 0) {
                // Compared once to decide whether a paused service is on this playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: paused on another screen's playlist counts as free; paused on this one
                // doesn't, so that pause is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Playing can change adapter and service state, so it runs after the adapter
                    // update.
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // The same check for the pendingAutoPlay request.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // pendingAutoPlay always starts the first row.
                    playTrack(0);
                }
            } else {
                // Without a request the method ends here, leaving pendingAutoPlay untouched.
                return;
            }
            // Cleared only once a service existed to check the request.
            pendingAutoPlay = false;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is saved in the bundle and restored in onCreate.
        statusText = title;
        // The title view is looked up lazily and cached until onStop or playTrack clears it.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            // A missing view still records statusText.
            titleView.setText(title);
        }
    }

    // Listen for status and progress updates from service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action below comes from the shared service.
            String action = intent.getAction();

            // Broadcasts come from the shared audio service. They are ignored unless the service
            // is playing this screen's playlist, so another player's state never shows here.
            if (!isPlayingCurrentPlaylist()) return;

            // STATE_CHANGED carries the new state by name.
            if ("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED".equals(action)) {
                // A null state throws in valueOf below.
                String state = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state string, so the service must send an
                // exact PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Redraws from the service, which also starts the progress loop.
                        updatePlaybackUi();
                        // Pause is forced visible after the redraw.
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    case Preparing:
                        // The title switches to the new track's text while it loads.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows during loading too, so the user can stop it.
                        setPlayPauseVisible(true);
                        stopBlink();
                        // seekBar may be null after onStop, though the receiver is gone by then.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        // Play is shown so the user can resume.
                        setPlayPauseVisible(false);
                        // The time blinks while paused.
                        startBlink();
                        break;

                    case Stopped:
                        // Resets the bar and time to the start.
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        // Clears a leftover track title but keeps the no-track label rather than
                        // replacing it with an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing mark moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates skip a seek bar cleared by onStop.
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app412749.extra.SEEK_POSITION", 0);

                    // Moves both the bar and the label to the reported position.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text may be null or empty, which becomes the no_track label below.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev341420.app412749.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track label. A real text is blanked while the
                // service is stopped, unless the no-track label is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                // The final text also becomes statusText.
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app412749.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each handled action returns immediately; ERROR is the last one checked.
            String action = intent.getAction();

            // A load finished and the manager holds the result.
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one. A service with no playlist always receives the new one.
                boolean syncServiceToPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap. When no preference is stored, the fallback
                // therefore comes from the old playlist, not the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Read from the manager's static handoff field.
                Playlist loadedPlaylist = Audioplayer_1626061504_f8c7e91069_PlaylistManager.getLoadedPlaylist();
                // A null result leaves the screen's playlist untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist's own modes are overwritten so the user's stored choice
                    // wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, while this playlist is the fresh one.
                    syncPlaylist(playlist);
                    // The list then shows the fresh playlist.
                    refreshAdapter();
                    // The indicators are redrawn from the stored modes.
                    updatePlayerModeControls();

                    // Save this fresh playlist for the next time
                    savePlaylist();

                    // Only a service that held the old playlist, or none, is given the new one.
                    if (syncServiceToPlay) {
                        // Sync the audio service
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Redraws controls against the new playlist.
                    updatePlaybackUi();

                    // After the swap, blinking resumes when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                // A load broadcast is never treated as an error below.
                return;
            }

            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            // The same flow as a load, without the save, since the expand request already asked
            // the manager to save.
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap, like the load case.
                boolean syncServiceToPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Read from the same static handoff field as the load case.
                Playlist expandedPlaylist = Audioplayer_1626061504_f8c7e91069_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, as in the load case.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updatePlayerModeControls();

                    // The same condition as after a load.
                    if (syncServiceToPlay) {
                        // Sync the audio service
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner is turned off
                // after every expansion.
                stopProgress();
                return;
            }

            // Saves need no UI change.
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Errors carry the manager's status by name.
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061504_f8c7e91069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A null status is ignored.
                String statusValue = intent.getStringExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS");

                // Statuses other than ERROR_EXPANDING change nothing here.
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not an
                    // ExpandStatus name.
                    ExpandStatus playlistStatus = ExpandStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // A failed expansion ends the spinner.
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * activity must be assigned before execute. doInBackground reads activity fields off the UI
     * thread to reconcile cache records with the files on disk.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by cacheServiceConnection before execute; a null here would throw in doInBackground.
         */
        Audioplayer_1626061504_f8c7e91069 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true when any record changes, so onPostExecute redraws only then.
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The policy is read once per run.
                boolean keepCache = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                // The audio service is read once; with none bound, the branch below only checks
                // files.
                if (activity.audioService != null) {
                    // Decides whether play states are tied to the live service.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison uses AudioItem.empty().
                    // isCurrent is only ever used together with samePlaylist.
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once; the loop stops early when cancelled.
                    int itemCount = activity.playlist.size();
                    // Example: cancelling during item 5 of 20 lets item 5 finish and then stops.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        // A null item is skipped.
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            // Compared with the service's item, or with the empty item when
                            // another playlist plays.
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            // Only items with cache records are checked.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                // The record is read once, at the start of this item's checks.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked cached is unmarked when caching is disabled or
                                // its file is gone. A DOWNLOADED record becomes cached if its file
                                // exists, otherwise it returns to NONE.
                                if (cacheItem.pinned) {
                                    // A pinned record whose file is missing is unpinned.
                                    boolean fileCached = false;
                                    // With caching disabled every pinned record loses its pin.
                                    if (keepCache) {
                                        fileCached = activity.isFileCached(cacheItem.fromUri);
                                    }
                                    // A missing file clears the pin, so the row no longer shows as
                                    // downloaded.
                                    if (!fileCached) {
                                        activity.audioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = false;
                                    if (keepCache) {
                                        fileCached = activity.isFileCached(cacheItem.fromUri);
                                    }
                                    // A file on disk promotes a DOWNLOADED record to pinned.
                                    if (fileCached) {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    // A DOWNLOADED record always changes one way or the other.
                                    changed = true;
                                }

                                // The state read here comes from the record object fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // When autoDownload is set, queued items that are cacheable and
                                // not live streams are passed to download again.
                                if (autoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued non-cacheable or live items are skipped.
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        // The same download call as the context menu uses.
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        // Example: a row still marked PLAYING after the service
                                        // moved on is reset to STOPPED.
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the live service state: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                // Remains null when the service neither plays nor pauses, and then
                                // nothing is written.
                                CacheItem.CacheState cacheState = null;
                                // Playing splits into streaming and local playback.
                                if (activity.audioService.isPlaying()) {
                                    // Streaming means the item is played without a local file.
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                        activity.audioCacheService.setStatus(fromUri, cacheState);
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setStatus(fromUri, cacheState);
                                    }
                                    // Marked changed after either play state.
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // A paused service marks the current item PAUSED.
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(fromUri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    // Same loop with cancellation checks, without play-state logic.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            // Only items with cache records are checked.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // The same pin and file check as the bound-service branch.
                                if (cacheItem.pinned) {
                                    boolean fileCached = false;
                                    if (keepCache) {
                                        fileCached = activity.isFileCached(cacheItem.fromUri);
                                    }
                                    if (!fileCached) {
                                        activity.audioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = false;
                                    if (keepCache) {
                                        fileCached = activity.isFileCached(cacheItem.fromUri);
                                    }
                                    if (fileCached) {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Sent to onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never redraws. The adapter is refreshed only when a record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Redrawn on the main thread so the rows show the updated records.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Context menu group ids. The three sound ids also serve as permission request codes, so they
     * must differ from other request codes this activity uses.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;
    /**
     * 5 is not used in this class.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * The cache and playback group ids start at 11 so they stay apart from the sound ids, which
     * double as permission request codes.
     */
    private static final int CONTEXT_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_CACHE_START = 12;
    private static final int CONTEXT_CACHE_STOP = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_CACHE_RESET = 18;
    private static final int CONTEXT_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialogs shown through showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids are their own namespace, so 2 here doesn't clash with CONTEXT_SET_NOTIFICATION.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
}
