/*
 * Runs a playlist screen for audio tracks and drives a bound audio service through play, pause,
 * previous and next buttons, a seek bar, shuffle and repeat indicators, and a per-track context
 * menu for ringtones, sharing, track info and cache downloads. The track list is either built
 * straight from resource arrays or loaded and expanded by the playlist manager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback events from
 * AudioService reach AudioServiceReceiver, and both ignore a service that plays a list other than
 * the one in the playlist field. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters, so broadcasts reach the screen only between those calls.
 * Shuffle and repeat modes are stored in shared preferences so they carry over between sessions.
 */
package com.mivorio.dev341420.app412749;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action enters through onClick,
 * onItemClick or onCreateItemContextMenu.
 */
public class Audioplayer_1626061264_251839acd7 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns AudioService broadcasts into control updates. It is registered in onStart and
     * unregistered in onStop on the local broadcast manager, so it only runs while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While the service plays a different list, every broadcast is dropped; otherwise
            // another list's position or title would overwrite this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name it doesn't know and
                // NullPointerException for a missing extra, so the service must always send a
                // valid state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the position to 0:00, so
                    // the controls look busy before the first position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                    case Paused:
                        // Stopped and Paused share a case but act differently. Stopped resets the
                        // bar and time and stops the blink. Paused keeps the position and starts
                        // the blink, so the time label flashes until play resumes.
                        if (playerState == AudioService.PlayerState.Stopped) {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when it holds real text. A title that
                            // already reads no_track is left alone, so the stopped screen still
                            // says there is no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        } else {
                            // updatePlayPauseButtons(false) brings back the play button; the
                            // blinker then toggles the time label on each tick.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi rereads the duration and position from the service and
                        // starts the one-second progress updater, so playing needs no separate
                        // position broadcast to begin moving.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                // Every state change redraws all rows, so a row that shows per-track state
                // reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra uses the same units as the bar maximum set from getDuration, so
                    // one value drives both the bar and the formatted time label.
                    int seekPos = intent.getIntExtra("com.mivorio.dev341420.app412749.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. When the player is
                // stopped, a title that shows anything other than no_track is blanked instead, the
                // same as in the Stopped case above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app412749.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this block; TRACK_CHANGED is registered in onStart but takes
                // no action here. A null message leaves the current title in place.
                String errorMsg = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { super(); }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app412749.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
     * and savePlaylist. The list itself is read from the manager's static current playlist, not
     * from the intent extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restorePlayback = true;
                // Because && binds tighter than ||, playback is restored when a bound service has
                // no list or has one matching the current field. This runs before the field is
                // replaced, so the check uses the list the screen showed before the load.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restorePlayback = false;
                }
                // The modes are read before the field is swapped, so getShuffleMode and
                // getRepeatMode can still fall back to the old list. They are then written over
                // whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static getter, and the caller sets
                // the same slot in savePlaylist and expandPlaylist. The list can be null, in which
                // case the screen keeps its old list.
                Playlist pendingPlaylist = Audioplayer_1626061264_251839acd7_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs before refreshList, so the current index
                    // carried over from the service's list is already set when the adapter draws
                    // the rows.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED path saves again. The EXPANDED path doesn't need to, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // Restore playback if it is the current playlist
                    if (restorePlayback) {
                        // attachPlaylistToService may have returned without attaching when the
                        // lists differ. In that case a service whose list matched the previous
                        // field, or had none, still gets the loaded list here.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A paused service playing this list gets the time blink back, which
                    // refreshPlaybackUi does not start.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports nothing loaded, the list is rebuilt from the resource
                // arrays. expandPlaylist also shows the refresh progress until EXPANDED or ERROR
                // arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that it doesn't save and doesn't refresh
                // the playback controls.
                boolean restorePlayback = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restorePlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audioplayer_1626061264_251839acd7_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Restore playback if it is the current playlist
                    if (restorePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Progress is hidden even when the manager hands back no list, so the refresh
                // indicator never stays up after an expansion ends.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED falls through with no action. For ERROR, the status extra is
                // parsed with ExpandStatus.valueOf, and only ERROR_EXPANDING hides the progress.
                String status = intent.getStringExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.STATUS");
                if (status != null) {
                    ExpandStatus expandStatus = ExpandStatus.valueOf(status);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens while the service is unbound or the new list is null; onServiceConnected
        // reconciles the lists later.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // At both call sites the playlist field already holds the new list. When the
                // service holds that same object, its index is already right and only the player
                // state is copied.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    // A service list that doesn't match the new one is left in place, and the
                    // method returns without calling setPlaylist, so playback of the other list
                    // goes on.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the item the service plays.
                    // Otherwise the new list is searched, first by item and then by URI. Example:
                    // the old index is 4, the service plays item X, and X sits at 2 in the new
                    // list, so the result is 2.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's player state, so code that reads
                // playlist.playerState, such as saveListPosition, sees the live state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // trackIndex goes back to 0 every time a list is handed to the service, as at every
            // other setPlaylist call in this class.
            audioService.trackIndex = 0;
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and a remote item appends " " plus its URI. Without a title only the URI is used.
     * The result is wrapped in listening_to; it is empty for a null item or one with neither title
     * nor URI, so the caller's fallback text applies.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only the fields that are present go in the brackets, separated by commas. Title
                // "Song" with album "B" and no artist or year gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A remote item gets its URI appended only in the titled branch; an untitled item
                // already uses the URI alone.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Holds the sound type across permission prompts and the write-settings screen: 1 is ringtone,
     * 2 notification and 3 alarm, with -1 meaning nothing is pending. The type also serves as the
     * request code for requestPermissions.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The row whose track is to be set, kept with the type because onRequestPermissionsResult and
     * onActivityResult receive no row of their own.
     */
    private int pendingTrackIndex = -1;
    /**
     * Sets a sound only once write access to external storage is granted. It records the type and
     * row first, so the asynchronous permission answer can finish the job in
     * onRequestPermissionsResult.
     */
    private void requestSetSound(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again if they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult cases 1 to 3 map the answer
                                        // back to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audioplayer_1626061264_251839acd7.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    } break;
                                // showConfirmDialog passes this listener to both buttons, so any
                                // button other than positive (the cancel button) drops the pending
                                // request.
                                default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing with back or outside the dialog also drops the pending
                        // request, so a later result cannot act on a stale row.
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // The shown code only passes types 1 to 3; any other type sets nothing, but the
                // pending state below is still cleared.
                case 1: setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager reads the list from its static slot, not from the intent, so setCurrentPlaylist
     * must run before startService. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.SAVE", null, this, Audioplayer_1626061264_251839acd7_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626061264_251839acd7_playlist.json");
        // Publishes the field as it stands, so a save started from onStop writes whichever list
        // the screen last held.
        Audioplayer_1626061264_251839acd7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Asks the manager to read the saved playlist file. The age limit is passed through in
     * milliseconds: callers here pass 0, or 1000 * 60 * 60 * 24 = 86,400,000 (one day).
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent managerIntent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.LOAD", null, this, Audioplayer_1626061264_251839acd7_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626061264_251839acd7_playlist.json");
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(managerIntent);
    }

    /**
     * Shows a two-button dialog that gives both buttons the same click listener, so callers tell
     * them apart by the button id.
     */
    @SuppressWarnings("SameParameterValue")
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The cancel listener covers dismissal by back or an outside touch, which never reaches
        // the click listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible. The buttons are looked up lazily, since the
     * controls come from a ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state counts only for this screen's list. Example: the service plays another
        // list with isPlaying true, so actuallyPlaying is false and the play button shows.
        boolean actuallyPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A new task is made each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's text, saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the contents of info dialog 2. They are saved and restored with the
     * instance state, so the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. While non-null it is saved as "GettingTrackInfo",
     * and onCreate then treats the info dialog as in use and loads the playlist with no age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled by cancelTrackInfo, by cancelling progress dialog 3 and by
     * onDestroy.
     */
    InfoLoader trackInfoTask;
    /**
     * The live-stream URI that isNewUri compares against; onPrepareDialog skips the metadata fetch
     * for it. It is kept across recreation under its bundle key, and as a volatile field a write
     * on one thread is seen by reads on other threads.
     */
    volatile String lastBadUri;
    /**
     * True when the track list comes from the manager service rather than straight from the
     * resource arrays. onStop then saves it, onRestart reloads or re-expands it, and the refresh
     * menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0, then clears the flag.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when needRefreshAction
     * removed it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
     * and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be shown; its OK button and its cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * True for any non-null value that differs from lastBadUri. Null never counts as new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns "audio_event", the lowercased type name followed by "_event".
     */
    private static String getAnalyticsEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, not MEDIA_MOUNTED, so it counts as
     * unmounted here and setAudioAs refuses.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the user, then opens the system screen for modifying system settings. Its result comes
     * back to onActivityResult with request code 50, which replays requestSetSound with the stored
     * type and row.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the settings page for this app's own
                                    // package instead of the full list of apps.
                                    intent.setData(Uri.parse("package:com.mivorio.dev341420.app412749"));
                                    // The code 50 must match the case in onActivityResult, or the
                                    // stored type and row are never used.
                                    startActivityForResult(intent, 50);
                                } break;
                            default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                } break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks storage, playlist, row and stream type, then hands the item, the playlist folder and
     * the RingtoneManager type to SetRingtoneService. Each failed check shows a toast and sends
     * nothing.
     */
    private void setAudioAs(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused for all three
                    // sound types.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a phone; notification and alarm sounds are still set
                    // on devices without telephony.
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The service is started rather than bound, so setting the sound can finish
                    // even if the screen stops.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is taken as a device
     * without calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAudioAs.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Every caller in this class passes one of the three RingtoneManager types, so
                // reaching this line means a type outside that set was passed.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isParentClickable = true;

    /**
     * Resolved once in onCreate. The share text uses the source name for this id when a track has
     * no text of its own.
     */
    int defaultIconRes = -1;

    /**
     * The list this screen shows. Loads and expansions replace it, and onServiceConnected swaps in
     * the service's own instance when the two match.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is kept and reused, so quick mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1626061264_251839acd7_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so all instances of the screen share one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set only once the connection arrives; playTrackAt binds again when it is still false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind call is made and the connection hasn't arrived yet. It stops onStart from
     * binding twice and makes onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Switches read by the context and options menus; each starts true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread. It posts the track info work, so dialogs are
     * touched only on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to start from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used
     * once, by whichever of refreshList and onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * On connect it takes the service from the LocalBinder, refreshes the controls, and then
     * reconciles the service's list with this screen's list before handling any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The service object is read from the binder's serviceReference and cast to
            // AudioService; a null result leaves audioService null, and the null checks below skip
            // all reconciliation.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets this screen's list, with auto-resume
                // off.
                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(runningPlaylist)) {
                    playlist = runningPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(runningPlaylist);
                    }
                }
                // A pending autoplay wins over refreshPending, and both are cleared so the play
                // happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn because the getters can fall back to the service's modes
            // now that it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect it switches the cache service to its shared data file, loads this screen's cache
     * file if one exists, and starts a CacheSyncTask that reconciles cache entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switching runs before the per-screen load, so the entries loaded next belong to the
            // file just made current.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audioplayer_1626061264_251839acd7_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1626061264_251839acd7.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost; a normal unbind in onStop does
            // not call it.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick toggles the current-time label, so a paused track's time flashes. timeVisible
     * holds the next visibility: from false the first tick hides the label and sets it to true,
     * and the next tick shows it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Before the label has been found, the tick does nothing; stopBlinking makes the label
            // visible again when the blink ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Copies the service position into the bar and label, then reposts itself one second later
     * only while the service plays, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means there is none. The label then shows 0:00, and ProgressBar
                // clamps the -1 progress to 0.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // Posting on the seek bar ties the delayed run to the view, and the service is
                // asked again each time whether it is playing.
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings all playback controls in line with the service. The seek bar is looked up again on
     * every call, because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        // Without the bar the controls are not inflated yet, so nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar maximum is the duration, so the positions from getPosition and
                // POSITION_CHANGED map straight onto progress.
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when nothing meaningful
                // is shown, so an error or stream title set by a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is attached only while this list plays. A drag seeks the service, and
            // the label follows the thumb even before the next position update.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls also trigger this listener, so they are
                    // ignored here; otherwise every update would seek the service.
                    if (!fromUser) return;
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Play and pause follow the service's real state after the bar has been set up.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // When this list is not playing, the whole panel shows an idle state: a disabled bar,
            // zero times, the no_track title and no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null until the audio connection arrives, and cleared in onDestroy.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" and compared with no_track to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Builds the controls and list, restores saved state, and then picks how the playlist is
     * obtained. An expandable list is loaded or expanded through the manager. Otherwise the list
     * is built directly from the resource arrays, and during an expansion already in progress only
     * the progress indicator is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1626061264_251839acd7_activity_title);
        // The music controls live in a ViewStub that is inflated once here. Every later
        // findViewById for the buttons, times and title relies on this inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout instead of one
            // taken from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubRoot = stub.inflate();
            if (stubRoot == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still -1, so a value already set is kept.
        if (defaultIconRes == -1) {
            defaultIconRes = TrackSourceNames.getDefaultId(this);
        }
        boolean showCurrentTrack = false;
        // The keys read here match those written in onSaveInstanceState; "LastBad7Html" holds
        // lastBadUri.
        if (savedInstanceState != null) {
            showCurrentTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showCurrentTrack;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            // A lookup that was under way at recreation counts as showing track info, so the
            // playlist load below uses no age limit.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showCurrentTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is put back at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These two flags let the refresh item and its progress come back when the menu is
            // rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. The index is used later, once both a playlist and the service
            // are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The play-first-track request is cleared on every create; it is never carried across
        // recreation.
        this.refreshPending = false;
        // When the manager is not already expanding, the list source is chosen here; otherwise a
        // running expansion is left to report back through PlaylistManagerReceiver.
        if (!Audioplayer_1626061264_251839acd7_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1626061264_251839acd7_track_types, R.array.Audioplayer_1626061264_251839acd7_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;

                // When the info dialog is or was up, no age limit (0) is passed; otherwise a saved
                // file up to one day old (86,400,000 ms) is allowed.
                if (showingTrackInfo || showCurrentTrack) {
                    maxAge = 0;
                } else {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that can't expand is built directly from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id that expandPlaylist uses for the list it seeds.
                builder.id = "Audioplayer_1626061264_251839acd7/playlist_3";
                builder = builder.fromResources(this, R.array.Audioplayer_1626061264_251839acd7_track_files, R.array.Audioplayer_1626061264_251839acd7_track_titles, R.array.Audioplayer_1626061264_251839acd7_track_descriptions, R.array.Audioplayer_1626061264_251839acd7_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start during an expansion only recomputes whether the list can expand. After
            // recreation the flags come from the saved state instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1626061264_251839acd7_track_types, R.array.Audioplayer_1626061264_251839acd7_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The progress call is remembered by showRefreshProgress when the menu item doesn't
            // exist yet, and is started once the menu is created.
            if (Audioplayer_1626061264_251839acd7_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme, since no toolbar swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Stored preference first, then this screen's list, then the service, and finally SEQUENTIAL.
     * loadShuffleMode returns null only when there are no prefs; a missing key already yields
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, ending at OFF when there is no list and no service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private static final String PREFS_NAME = "com.mivorio.dev341420.app412749.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A stored name that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * The scroll position lives in the activity's own preferences file from getPreferences, not in
     * PREFS_NAME where the modes are kept.
     */
    private void restoreListPosition() {
        int firstPosition = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            firstPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the list's player state and current index, to
     * be restored by restoreListPosition when the list is next shown.
     */
    private void saveListPosition() {
        int firstPosition = 0;
        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the position is NO_POSITION, which is stored as 0, so
            // the list reopens at the top.
            if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; a tap on a row plays that track through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        String action = getAnalyticsEventCategory();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action.
     * onContextItemSelected reads both back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info
     * and 11 to 19 for download and playback.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Info is offered only for a real item; a null item only gets the generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the refusal in setAudioAs.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // Groups 11 to 19 are offered only where onContextItemSelected can act on them:
                // downloads for cacheable tracks by their cache entry, and pause, resume and stop
                // for the current track of the list the service plays.
                boolean cacheable = audioItem.isCacheable() && !audioItem.source.isLive();
                // The cache entry is read only while the cache service is bound; when it is not,
                // no download or delete entries appear.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(audioItem.uri) ? audioCacheService.getCacheItem(audioItem.uri) : null;
                boolean downloaded = cacheItem != null && cacheItem.pinned;
                boolean busy = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
                // A row is current only when the service plays a list matching this one and the
                // row is that list's current index.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // Example: a cacheable, non-live track that is neither pinned nor queued or
                // downloading gets both download entries.
                if (cacheable && !downloaded && !busy) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (busy) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // A stopped row offers Play, a paused current row offers Resume and Stop, and a
                // playing current row offers Pause and Stop.
                if (!playing && !paused) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (paused && !playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset appears for the current row, or for any row with a cache entry whose saved
                // progress can be cleared.
                if (audioService != null && (current || cacheItem != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * The label is made visible because the blink can stop during an invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the manager with an empty list carrying this screen's id and modes, passes the
     * resource array ids and the save file, and shows refresh progress until EXPANDED or ERROR
     * comes back.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1626061264_251839acd7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1626061264_251839acd7/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        // The seed list must be in the manager's static slot before startService, since the intent
        // carries only resource ids.
        Audioplayer_1626061264_251839acd7_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1626061264_251839acd7_track_files);
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1626061264_251839acd7_track_titles);
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1626061264_251839acd7_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1626061264_251839acd7_track_types);
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.FILENAME", "Audioplayer_1626061264_251839acd7_playlist.json");

        // Because the manager saves after expanding, the EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        managerIntent.putExtra("com.mivorio.dev341420.app412749.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshProgress();
    }

    /**
     * Reads back the group and row set by onCreateItemContextMenu. An item id of -1, or a group
     * not listed here, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items from other menus have id -1, so they skip the group switch.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // On Android 6.0 and later, write-settings access comes first and storage
                    // permission second; onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        requestSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String body = describeItem(audioItem);
                            // An item without title or URI shares the generic text built from the
                            // default source name.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, TrackSourceNames.getName(this, defaultIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Download and play. A PLAY intent for AudioService is wrapped in a
                            // PendingIntent that the cache service fires when the download
                            // finishes. Each PendingIntent gets its own request code from
                            // IdGenerator, since PendingIntents that differ only in extras would
                            // otherwise be the same.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev341420.app412749.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1626061264_251839acd7_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev341420.app412749.extra.TITLE", title);
                            }
                            // A load intent for the saved playlist file travels with the play
                            // intent, as its own PendingIntent, for the service to use with the
                            // playlist id.
                            Intent loadIntent = Audioplayer_1626061264_251839acd7_PlaylistManager.createLoadIntent(this, "Audioplayer_1626061264_251839acd7_playlist.json");
                            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent means the download is not started and a toast
                            // reports it.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // While bound, the cache service is called directly; otherwise the
                                // same request goes as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                String action = getAnalyticsEventCategory();
                                String label = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
            case 12:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Download only, through the bound service when there is one or a
                            // DOWNLOAD intent with autoplay off.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                } break;
            case 13:
                {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;
            // Play and Resume both go through playTrackAt, which sends a play request for that
            // row.
            case 14:
            case 15:
                {
                    playTrackAt(index);
                    String action = getAnalyticsEventCategory();
                    String label = getActivityTitleForAnalytics();
                } break;
            case 16:
                {
                    // Checked again here because the service may have moved to another list or
                    // track since the menu was built.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } break;
            case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } break;
            case 18:
                {
                    // Reset moves the current row back to 0 and clears its saved cache progress.
                    // For any other row it clears only the cache progress, and only while the
                    // cache is bound.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
            case 19:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                } break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, so the base class doesn't see the item again.
        return true;
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the secondary color, and SHUFFLE keeps the current icon
     * tinted with the primary color. A single color filter call at the end applies to both.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int newColor = secondaryColor;
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    newColor = secondaryColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return; // avoid double-set of color filter
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, reshuffling each when
     * turning shuffle on, then redraws the indicator, stores the mode as PLAYLIST_MODE and shows
     * the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist liveList = null;
        if (audioService != null) {
            liveList = audioService.getPlaylist();
        }
        if (liveList != null) {
            liveList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameItems reports the service's list matches this screen's list, it is
                // not shuffled again after the shuffle above.
                if (playlist == null || !liveList.hasSameItems(playlist)) {
                    liveList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The stored mode is what getShuffleMode returns first, so it overrides the modes carried
        // by loaded lists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu passes null and gets no toast, while the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending tinted with the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int newColor = secondaryColor;
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ScreenUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;
                default:
                    newColor = secondaryColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return; // avoid double-set of color filter
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, this screen's list, the indicator and the REPEAT_MODE preference are all
     * updated, so later getRepeatMode calls agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * -1 means no background color. When one arrives, the control bar is painted with it, and the
     * control colors are derived again from the title color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service once, starts and binds the cache service, registers the three
     * receivers and refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, so a change made elsewhere takes effect
        // here.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while a first is still pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev341420.app412749.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // Started as well as bound, so a download keeps running after onStop unbinds.
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app412749.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the bind fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // The null checks keep a receiver from being registered twice; onStop nulls them after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev341420.app412749.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev341420.app412749.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev341420.app412749.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev341420.app412749.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev341420.app412749.broadcast.ERROR");
            playbackFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev341420.app412749.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev341420.app412749.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app412749.Audioplayer_1626061264_251839acd7.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Runs before the connection arrives, so the controls first show the idle state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows share as an action and keeps refresh only when needRefreshAction is set. If
     * showRefreshProgress was called before the menu existed, the progress starts here once
     * refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Removing the item leaves refreshMenuItem null, so later show and hide calls don't touch
        // it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call is the base activity's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int selectId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(selectId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so a mode outside the two cases checks the off item.
                int selectId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: selectId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectId = R.id.repeat_mode_all; break;
                }
                MenuItem item = repeatModeSubMenu.findItem(selectId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position is saved on every pause, so it survives the screen being left or closed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Set just before the activity is recreated for a configuration change, and cleared again by
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists are refreshed on return. Status EXPANDED expands again, SAVED reloads
     * a file up to one day old (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager, which keeps it beyond this activity's lifetime.
            ExpandStatus expandStatus = Audioplayer_1626061264_251839acd7_PlaylistManager.getStatus(this);
            if (expandStatus == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == ExpandStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Saves the list unless the manager is busy, ends the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views. onStart redoes the binding and
     * registration.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipping the save during a save or expansion avoids starting a second manager
            // request while one is running.
            if (!Audioplayer_1626061264_251839acd7_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling sets isCancelled, which the task's loop checks on each row and onPostExecute
        // checks before redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind still waiting for its connection; that bind must be undone
        // as well.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding doesn't call onServiceDisconnected, and the menu actions choose the direct
        // call or the intent by this field.
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The next refresh looks the title and seek bar up again instead of using the old
        // references.
        titleView = null;
        seekBar = null;
        // Also clears the pending-progress flag, so a menu built later does not start a spinner.
        hideRefreshProgress();
    }

    /**
     * Cancels a running lookup, so its callback does not post dialogs to a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blink reposts itself on the main looper, holding this screen's views, until stopped.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then restores the scroll
     * position. Once a service is bound it also runs a one-time autoplay, or plays track 0 when a
     * refresh is pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed as both item-click and context-menu listener, so taps reach
        // onItemClick and long presses reach onCreateItemContextMenu.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1626061264_251839acd7);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay needs both a list and a bound service; otherwise onServiceConnected handles it
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                // Autoplay runs when the player is stopped, or when the service is paused on a
                // different list. A paused track of this list is not replaced.
                boolean autoPlayReady = audioService.isStopped();
                if (!autoPlayReady && audioService.isPaused()) {
                    autoPlayReady = !isPlayingThisList;
                }
                if (autoPlayReady) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when autoplay was skipped. Example: the service is paused on this
                // list, so autoPlayReady stays false, nothing plays, and the request is dropped.
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                boolean autoPlayReady = audioService.isStopped();
                if (!autoPlayReady && audioService.isPaused()) {
                    autoPlayReady = !isPlayingThisList;
                }
                if (autoPlayReady) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The check that decides whether the controls reflect playback. It is false while unbound or
     * with no list, and otherwise depends on Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Marks the row current, hands this list to the service with auto-resume off, and starts
     * playback at that row. Without a bound service, only the list's current index changes.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter, and with no item the method returns before anything
            // is sent to the service.
            audioItem = adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            // Sent with startService, so playback goes on after onStop unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            // If the connection has not arrived, the play intent is also used to bind; once
            // connected, onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and compared
     * correctly.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is found on first use and cached until the activity ends.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Called when a lookup ends. It clears the task and pending item at once, then on the main
     * thread closes progress dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(AudioItem selectedItem, ShoutcastInfo shoutcastInfo) {
        // Clearing here means a recreation from this point on no longer restarts the lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) return;
        final AudioItem item = selectedItem;
        final ShoutcastInfo info = shoutcastInfo;
        // Posted to the handler because dialogs and views must be touched on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastBlock = "";
                // A null info, or the object returned by ShoutcastInfo.empty() (compared by
                // reference), gives the plain title with no stream section.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String separator = System.getProperty("line.separator");
                    // The song title follows the track title after a blank line. Title "Radio"
                    // with song "Tune" gives "Radio", two line separators, then "Tune".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero serverStatus counts as online.
                    String statusStr = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcastBlock = statusStr + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Artist, album and year are cleared here, so dialog 2 shows only title, stream
                // block and description.
                trackInfoShoutcast = shoutcastBlock;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUri(item.uri);
            }
        });
    }

    /**
     * Ends the running lookup, so the item is no longer saved as pending.
     */
    void cancelTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
    }

    /**
     * Missing tags read as empty text, and the rest is trimmed.
     */
    void formatTrackInfo() {
        trackInfoTitle = trackInfoTitle == null ? "" : trackInfoTitle.trim();
        trackInfoArtist = trackInfoArtist == null ? "" : trackInfoArtist.trim();
        trackInfoAlbum = trackInfoAlbum == null ? "" : trackInfoAlbum.trim();
        trackInfoYear = trackInfoYear == null ? "" : trackInfoYear.trim();
        trackInfoShoutcast = trackInfoShoutcast == null ? "" : trackInfoShoutcast.trim();
        trackInfoDescription = trackInfoDescription == null ? "" : trackInfoDescription.trim();
    }

    /**
     * Sends the dialog's description back to the top on its next layout.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * lookup. Both are filled or started in onPrepareDialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            // removeDialog(3) discards this managed dialog, so each lookup creates a fresh one.
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and closes the dialog. When no task
                        // is running, the cancel doesn't change that state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills the info view from the saved fields, and for 3 it
     * starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the no-title text, so the dialog never has an empty
                        // header.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the description text is
                                // laid out; done at once, the scroll would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The lookup reads the item stored by the context menu or restored in onCreate;
                // with none, a posted task closes the progress with a toast.
                final AudioItem selectedItem = pendingTrackInfoItem;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        // A live URI equal to lastBadUri is not fetched again. The info dialog
                        // opens straight away with no stream info.
                        if (isNewUri(selectedItem.uri)) {
                            pendingTrackInfoItem = selectedItem;
                            // A MetadataTask fetches stream metadata for the live URI and reports
                            // the item with the result.
                            MetadataTask task = new MetadataTask(new Audioplayer_1626061264_251839acd7$16(this, selectedItem));
                            trackInfoTask = task;
                            task.execute(new String[]{selectedItem.uri});
                        } else {
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = selectedItem;
                        TrackInfoCallback complete = new Audioplayer_1626061264_251839acd7$17(this, selectedItem);
                        // Asset items are read from the app's assets and other items from their
                        // URL. Both report through the same callback to showTrackInfo.
                        if (selectedItem.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(complete);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = selectedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the file name. Folder
                                // "music" and "a.mp3" give "music/a.mp3", and an empty or null
                                // folder uses the name alone, as does no playlist yet (a dialog
                                // restored after recreation while the playlist is still loading).
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened, which
                                // the catch below turns into a posted follow-up.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // The task and pending item are cleared so a recreation doesn't
                                // retry the lookup.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1626061264_251839acd7$18(this, selectedItem));
                                }
                            }
                        } else {
                            UrlInfoLoader remoteTask = new UrlInfoLoader(complete);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is taken down with a toast.
                    if (handler != null) {
                        handler.post(new Audioplayer_1626061264_251839acd7$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Handles the control buttons. Previous and next go to the service only while it plays this
     * list; otherwise they move this list's selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands this list to the service and plays its current index, or 0 when there is no
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index can be -1 for a list with nothing selected, and that value
                // goes to the service as is.
                playIntent.putExtra("com.mivorio.dev341420.app412749.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev341420.app412749.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String action = getAnalyticsEventCategory();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When another list is playing, previous only moves this list's selection and doesn't
            // touch playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, treating any mode other than
            // SEQUENTIAL as on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); break;
                default: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            }
        }
    }

    /**
     * Shuffle entries leave handled false, so the base class also sees them. Repeat entries only
     * act, and count as handled, when there is a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before the expansion replaces the list, so refreshList
            // can restore it.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    String action = getAnalyticsEventCategory();
                    String label = getActivityTitleForAnalytics();
                    handled = true;
                } break;
            case R.id.stop:
                {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                } break;
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                } break;
            // Menu changes pass no message, so no toast appears.
            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                } break;
            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                } break;
            case R.id.repeat_mode_off:
                {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                } break;
            case R.id.repeat_mode_single:
                {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                } break;
            case R.id.repeat_mode_all:
                {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                } break;
            // Shares the service's now-playing text when it has a track, even one from another
            // list. Otherwise it shares this list's current item through describeItem, and falls
            // back to the default source name.
            case R.id.share:
                {
                    String body = "";
                    // Example: now playing "Song" on a remote item with URI u gives the
                    // listening_to text for "Song", a space, then u.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                body = getString(R.string.listening_to, title);
                            }
                        }
                        // Only a remote current item adds its URI.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (body.length() > 0) {
                                body = body + " ";
                            }
                            body = body + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        body = describeItem(currentItem);
                    }
                    // An empty body covers no service track, a no_track title and a list with
                    // nothing selected.
                    if (body.length() == 0) {
                        body = getString(R.string.listening_to, TrackSourceNames.getName(this, defaultIconRes));
                    }
                    Intent androidShareIntent = new Intent(Intent.ACTION_SEND);
                    androidShareIntent.setType("text/plain");
                    androidShareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(androidShareIntent);
                    handled = true;
                } break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Code 50 comes back from the write-settings screen. The result code is ignored and the grant
     * is checked directly, then the stored sound request is replayed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Replaying goes through requestSetSound, so storage permission is still checked
                // after write-settings access.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types set in requestSetSound. The row comes from
     * pendingTrackIndex, because the permission result carries no extras.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }   break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }   break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }   break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // Pending state is cleared in every case, including a denial or an unrelated request code.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writes the keys read back in onCreate. A pending lookup item is saved only when present, so
     * restoring with none leaves the field null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the info dialog is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These flags let onCreateOptionsMenu rebuild the refresh item and its progress after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Until the refresh menu item exists, remember to start the progress once the menu is created.
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu created later doesn't start the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so the saved state doesn't restart the progress.
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets primaryColor from the title color, or from the toolbar theme for -1, derives
     * secondaryColor from it and tints all controls. The indicators later take their own tint from
     * updateShuffleIndicator and updateRepeatIndicator.
     */
    private void applyToolbarColors(int titleColor) {
        // With -1 and no toolbar_theme attribute (resolveAttr gives 0), primaryColor keeps its
        // earlier value.
        if (titleColor == -1) {
            int toolbarTheme = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ScreenUtils.getPrimaryColor(ScreenUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = titleColor;
        }
        // Without a theme, the secondary color equals the primary, so the indicators share the
        // button color.
        secondaryColor = primaryColor;

        // The theme is resolved again for the secondary color, so a title color from the swatch
        // still gets a themed secondary color.
        int toolbarTheme = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ScreenUtils.getSecondaryColor(ScreenUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        // Buttons and text use the primary color, and only the two mode indicators use the
        // secondary color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView buttonPrevious = (ImageView) findViewById(R.id.prev);
        if (buttonPrevious != null) {
            buttonPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonAdvance = (ImageView) findViewById(R.id.next);
        if (buttonAdvance != null) {
            buttonAdvance.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints match what the indicator update methods apply for inactive modes, until the
        // next update redraws them.
        ImageView shuffleModeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Ignores null and empty messages. The single toast made on first use is shown again with new
     * text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and filled per call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Last toolbar background color, applied to the control bar in onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Runs in the background over this screen's list to bring cache entries in line with files and
     * playback. It returns whether anything changed, and onPostExecute redraws the rows. It reads
     * the activity's fields directly, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1626061264_251839acd7 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without a list or a bound cache service, the task returns false and the rows are not
            // redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCache = activity.audioCacheService;
                }
                return false;
            }
            // When caching is disabled, no pinned entry counts as existing, so every pinned entry
            // is unpinned and downloaded entries fall back to NONE.
            boolean shouldAutoCache = CachePolicy.isCacheEnabled();
            boolean shouldDownloadQueued = CachePolicy.isAutoDownloadEnabled();
            boolean isPlayingThisList = false;
            // Play states are synced only with a bound audio service; without one, the branch at
            // the end handles only pinned and downloaded entries.
            if (activity.audioService != null) {
                isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                // When another list plays, rows are compared against AudioItem.empty() instead of
                // the service's item.
                AudioItem currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int listSize = activity.playlist.size();
                // isCancelled is checked on every row, so onStop's cancel ends the loop early.
                for (int i = 0; i < listSize && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isThisTrack = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                // A pinned entry counts as present only when caching is on, it has
                                // a source URI and the file at getItemPath exists; otherwise it is
                                // unpinned.
                                boolean exists = shouldAutoCache && activity.audioCacheService != null && cacheItem.fromUri != null && cacheItem.fromUri.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fromUri)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = shouldAutoCache && activity.audioCacheService != null && cacheItem.fromUri != null && cacheItem.fromUri.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fromUri)).exists();
                                if (exists) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // The state was read before the setStatus calls above. Example: a
                            // DOWNLOADED entry whose file is missing is set to NONE, but the
                            // variable still holds DOWNLOADED, so neither branch below fires.
                            CacheItem.CacheState state = cacheItem.state;
                            if (shouldDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisList || !isThisTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and unchanged when stopped.
                        if (isPlayingThisList && isThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only pinned and downloaded entries are reconciled; queued
                // downloads and play states are left alone.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean exists = shouldAutoCache && activity.audioCacheService != null && cacheItem.fromUri != null && cacheItem.fromUri.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fromUri)).exists();
                                if (!exists) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = shouldAutoCache && activity.audioCacheService != null && cacheItem.fromUri != null && cacheItem.fromUri.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fromUri)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task wasn't cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The result is always a Boolean from doInBackground, so the cast and unboxing are
            // safe.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
