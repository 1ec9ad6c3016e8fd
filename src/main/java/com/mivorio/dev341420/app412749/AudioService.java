/*
 * Plays a Playlist with one MediaPlayer at a time. onStartCommand dispatches the action intents.
 * PLAY resolves the playlist, either the one held, the static loaded slot, or one a playlist
 * manager loads through a PendingIntent while a receiver waits. playTrack releases the old player,
 * picks the data source and prepares asynchronously. onPrepared starts playback, and onCompletion
 * advances through the playlist. Every state change goes through setState, which switches
 * foreground mode, updates the notification and broadcasts STATE_CHANGED. cacheService comes from
 * a binding made in onCreate.
 */
package com.mivorio.dev341420.app412749;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with a MediaPlayer: assets from the APK, a downloaded track from its cached
 * file, anything else streamed. Screens bind it, drive it with the PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT intents and hear it through local broadcasts. It is in the foreground, with its own
 * notification, while a track is preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The names are sent as the STATE extra.
     */
    public enum PlayerState
    {
        /**
         * Only Preparing and Playing keep the service in the foreground.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev341420.app412749.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * This is the manager's own extra for the playlist ID in its PLAYLIST_LOADED broadcast,
     * separate from EXTRA_PLAYLIST_ID in PLAY intents.
     */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The playlist a playlist manager loaded last, set from its worker thread.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * The track PLAY plays when its intent has no TRACK_INDEX.
     */
    public int trackIndex;

    /**
     * Null until a PLAY or setPlaylist provides one; without it, PREVIOUS and NEXT do nothing and
     * play reports an error.
     */
    private Playlist playlist;
    /**
     * The track loaded in player; it is null after a stop or failure, which makes
     * getNowPlayingText report no track.
     */
    private AudioItem currentItem;
    /**
     * A fallback title from the PLAY intent, used when the track has no title of its own.
     */
    private String titleExtra;
    /**
     * Kept across PLAYs whose intent has no PLAYER_TYPE, and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * Guards player calls: pause, seek, position and duration touch player only in Playing or
     * Paused.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set only in the network branch of playTrack.
     */
    private boolean streaming;
    /**
     * When true, setPlaylist starts playback at once.
     */
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;
    /**
     * One ID per service instance, used for the notification and as the PendingIntent request
     * code.
     */
    private final int notificationId = IdGenerator.next();
    /**
     * Waits for the playlist a PLAY asked a playlist manager to load.
     */
    private BroadcastReceiver loadReceiver;

    private AudioCacheService cacheService;
    /**
     * Until the bind from onCreate connects, cacheService is null and downloaded tracks are
     * streamed.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Any other binder type leaves cacheService null instead of failing a cast.
            cacheService = service instanceof LocalBinder ? (AudioCacheService) ((LocalBinder) service).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /**
     * Called on a playlist manager's worker thread when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        loadedPlaylist = loaded;
    }

    /**
     * Receives the playlist as it was before expansion: a loaded copy of it is out of date.
     */
    static void onPlaylistExpanded(Playlist original)
    {
        Playlist slot = loadedPlaylist;
        // Only a slot matching this playlist is cleared, so a slot holding another playlist
        // survives.
        if (slot != null && slot.matches(original))
        {
            // Clearing the slot makes the next PLAY for this ID load the playlist again instead of
            // taking the stale copy.
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache tells which tracks are downloaded
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // A pending load receiver is unregistered here; otherwise it could call play() after the
        // service is gone.
        if (loadReceiver != null)
        {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        releasePlayer();
        // This pairs with the bindService call in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // PAUSE in any other state is ignored, including during Preparing.
            if (state == PlayerState.Playing)
            {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                // If previous() leaves the index unchanged, nothing restarts.
                int oldIndex = playlist.getCurrentIndex();
                playlist.previous();
                if (playlist.getCurrentIndex() != oldIndex)
                {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                int oldIndex = playlist.getCurrentIndex();
                playlist.next(Playlist.AdvanceReason.MANUAL);
                if (playlist.getCurrentIndex() != oldIndex)
                {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after its process is killed; a later start
        // command is needed.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold takes it from the loaded slot, or first
     * has it loaded by the playlist manager through the intent's load intent.
     */
    private void onPlay(Intent intent)
    {
        // TRACK_INDEX defaults to the public trackIndex.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no playlist ID, or the ID already held, playback uses the current playlist, and
        // play() reports an error if that is null.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id)))
        {
            play(index, title);
            return;
        }
        // The static slot is read once into a local because a worker thread may replace it.
        Playlist slot = loadedPlaylist;
        if (slot != null && playlistId.equals(slot.id))
        {
            playlist = slot;
            play(index, title);
            return;
        }
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || managerPrefix == null)
        {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Only one load waits at a time: a new PLAY drops the previous wait, so only the latest
        // request plays.
        if (loadReceiver != null)
        {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent broadcast)
            {
                // NOT_LOADED and ERROR from the manager end the wait with an error, whatever
                // playlist they concern.
                boolean loadedAction = (managerPrefix + "broadcast.PLAYLIST_LOADED").equals(broadcast.getAction());
                if (loadedAction && !playlistId.equals(broadcast.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)))
                {
                    // Another playlist of the same manager
                    return;
                }
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                // The playlist arrives through the static slot set by onPlaylistLoaded, not
                // through the broadcast. If another ID has taken the slot meanwhile, the result is
                // an error.
                Playlist loaded = loadedPlaylist;
                if (loadedAction && loaded != null && playlistId.equals(loaded.id))
                {
                    playlist = loaded;
                    play(index, title);
                }
                else
                {
                    sendError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before send(), so an answer that comes at once is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load intent ends the wait at once with an error.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * The track already in the player is resumed if paused and left alone if playing; any other
     * track starts. An invalid index starts the playlist from the beginning of its play order.
     */
    private void play(int index, String title)
    {
        if (playlist == null)
        {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        titleExtra = title;
        // areSame compares by URI, so a different index holding the same track counts, and the
        // current index is still moved to it.
        if (player != null && state != PlayerState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused)
            {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        if (!playlist.isValidIndex(index))
        {
            // Setting -1 before next() makes the advance land on the first track in play order
            // rather than after the old position.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        playTrack(index);
    }

    private void playTrack(int index)
    {
        // Releasing first and replacing player means callbacks from the old player fail the mp ==
        // player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An index with no item stops playback without an error broadcast.
        if (currentItem == null)
        {
            setState(PlayerState.Stopped);
            return;
        }
        Intent trackChanged = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        // TRACK_CHANGED goes out before preparing, so screens update even if the source then
        // fails.
        broadcast(trackChanged);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            streaming = false;
            if (currentItem.isAsset())
            {
                // Asset paths are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (currentItem.source == AudioItem.TrackType.FILE)
            {
                player.setDataSource(currentItem.uri);
            }
            else if (currentItem.isCacheable() && cacheService != null && cacheService.isDownloaded(currentItem.uri) && new File(cacheService.getItemPath(currentItem.uri)).exists())
            {
                player.setDataSource(cacheService.getItemPath(currentItem.uri));
            }
            else
            {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync so the state check in onPrepared passes, and
            // the service is in the foreground while buffering.
            setState(PlayerState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // A failure while opening or setting the source takes the same path as a player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A prepared callback from a replaced player, or one arriving after a stop, is ignored.
        if (mp == player && state == PlayerState.Preparing)
        {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The next track is the one the repeat mode gives; none ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp == player && playlist != null)
        {
            // COMPLETED lets the playlist apply its repeat mode; an index of -1 means nothing
            // follows.
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            if (playlist.getCurrentIndex() != -1)
            {
                playTrack(playlist.getCurrentIndex());
            }
            else
            {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail()
    {
        // The URI is captured before currentItem is cleared so the error message can name it.
        String uri = currentItem != null ? currentItem.uri : "";
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        sendError(getString(R.string.failed_to_open_url, uri));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        sendNowPlayingText();
        // The service ends here unless screens are still bound to it.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist carries the state as well, so code holding only the playlist can read
            // it.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing)
        {
            // Each Preparing or Playing change calls startForeground again, which refreshes the
            // notification text.
            startForeground(notificationId, buildNotification());
        }
        else
        {
            // Stopped removes the notification. Paused leaves the foreground but reposts the
            // notice, which setOngoing(false) makes dismissible.
            stopForeground(newState == PlayerState.Stopped);
            if (newState == PlayerState.Paused)
            {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, buildNotification());
            }
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * Tapping it opens the screen that owns the playlist.
     */
    private Notification buildNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On O and later the channel is created on the first notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title.length() > 0 ? playlist.title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlayerState.Paused);
        if (playlist != null)
        {
            // A playlist built by a playlist manager has no owner name; its id starts with the screen's
            String owner = playlist.ownerName.length() > 0 ? playlist.ownerName : PREFIX + playlist.id.substring(0, Math.max(0, playlist.id.indexOf('/')));
            Intent open = new Intent().setClassName(this, owner);
            open.putExtra("fromNotification", true);
            // Using notificationId as the request code with FLAG_UPDATE_CURRENT keeps one
            // PendingIntent per service, refreshed with the latest extras.
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The track in the player keeps playing. With auto-resume on, the playlist's current track (or
     * trackIndex) is played.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if (autoResume && playlist != null)
        {
            // play() leaves the track alone when it is already playing at that index.
            play(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : trackIndex, null);
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    /**
     * In ms; -1 while no track is prepared.
     */
    public int getPosition()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the track comes from the network rather than an asset, a file or the cache.
     */
    public boolean isStreaming()
    {
        // This turns false once the player is released, even if the last track was streamed.
        return player != null && streaming;
    }

    public boolean hasTrack()
    {
        return player != null && currentItem != null;
    }

    public String getNowPlayingText()
    {
        // Text falls back from the track's title to the PLAY intent's title, then to the URI.
        if (currentItem == null)
        {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0)
        {
            return currentItem.title;
        }
        if (titleExtra != null && titleExtra.length() > 0)
        {
            return titleExtra;
        }
        return currentItem.uri;
    }

    public void seekTo(int ms)
    {
        // Seeks in any other state are dropped, with no broadcast.
        if (state == PlayerState.Playing || state == PlayerState.Paused)
        {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            // Without a playlist the mode is not kept, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let screens build intents without access to the private action constants.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
