/*
 * Robolectric tests of AudioService playback. ShadowMediaPlayer reports every source as a
 * 10-second track, and each source it is given is logged in played. A local receiver logs each
 * broadcast as its action plus one extra value, so whole event sequences can be compared as
 * strings. Commands go through the controller's startCommand followed by draining the main looper,
 * so posted work is done before each check. A track's end is reached by running the looper's clock
 * past 10 s.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev341420.app412749.";
    /**
     * Prefix of the playlist manager that a PLAY intent names; its LOAD action and its loaded or
     * not-loaded broadcasts use it.
     */
    private static final String PM = P + "Screen.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION extra", e.g. "STATE_CHANGED Playing", "TRACK_CHANGED 1". */
    private final List<String> heard = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The device's part: every source is a 10 s track, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // 10000 is the duration in ms that getDuration later reports.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = "";
                for (String key : intent.getExtras().keySet()) {
                    // The PLAYER_TYPE extra is skipped. If several other extras exist the last key
                    // wins, and a broadcast with none logs an empty value after the space.
                    if (!key.endsWith("PLAYER_TYPE")) extra = String.valueOf(intent.getExtras().get(key));
                }
                heard.add(intent.getAction().substring((P + "broadcast.").length()) + " " + extra);
            }
        }, filter);
    }

    private AudioService start() {
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        return service;
    }

    private static Playlist playlist(String id, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Songs");
        builder.repeatMode = repeat;
        // The third track has an empty title, which is why the now-playing text for track 2 falls
        // back to its uri.
        return builder.addTracks(new String[] {"http://h/0.mp3", "http://h/1.mp3", "http://h/2.mp3"}, new String[] {"T0", "T1", ""},
                new String[] {"", "", ""}, new String[] {"url", "url", "url"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        // A negative index leaves the TRACK_INDEX extra out, for commands such as PAUSE that name
        // no track.
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        send(intent);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeSeekStop() {
        start().setPlaylist(playlist("S/playlist_0", Playlist.RepeatMode.OFF));
        send("PLAY", 1);
        // Preparing is heard before the now-playing text, and Playing only after the shadow
        // player's instant prepare.
        assertEquals("[TRACK_CHANGED 1, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED T1, STATE_CHANGED Playing]", heard.toString());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        // The foreground notification shows the track title as its content text.
        assertEquals("T1", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        heard.clear();
        send("PAUSE", -1);
        // PLAY of the paused track only resumes it, so just the two state changes are heard, with
        // no TRACK_CHANGED or Preparing.
        send("PLAY", 1);
        assertEquals("[STATE_CHANGED Paused, STATE_CHANGED Playing]", heard.toString());

        heard.clear();
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals("[POSITION_CHANGED 4000]", heard.toString());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After STOP the position is reported as -1 while no track is held.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTrackEndFollowThePlaylist() {
        Playlist playlist = playlist("S/playlist_0", Playlist.RepeatMode.OFF);
        start().setPlaylist(playlist);
        send("PLAY", 2);
        assertEquals("http://h/2.mp3", service.getNowPlayingText());
        send("NEXT", -1);
        // With repeat OFF, NEXT on the last track leaves the index at 2.
        assertEquals(2, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals("T1", service.getCurrentItem().title);

        heard.clear();
        // Eleven seconds passes the end of the 10 s track 1, so track 2 starts. The next 11 s end
        // the last track, and with repeat OFF playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(heard.toString(), heard.contains("TRACK_CHANGED 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        send("NEXT", -1);
        // With ALL_TRACKS the index wraps both ways: NEXT from 2 gives 0, and PREVIOUS from 0
        // gives 2.
        assertEquals(0, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard.clear();
        // ONE_TRACK restarts the same index at its end, so TRACK_CHANGED 2 is heard again and
        // playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(heard.toString(), heard.contains("TRACK_CHANGED 2"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        start().setPlaylist(playlist("S/playlist_0", Playlist.RepeatMode.OFF));
        Intent load = new Intent(PM + "action.LOAD", null, app, AudioService.class);
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "T/playlist_1");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", PM);
        // The service fires this PendingIntent to ask the playlist manager for the playlist it
        // lacks, and the test then expects LOAD to be the last started intent.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        send(play);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(PM + "action.LOAD", started.get(started.size() - 1).getAction());
        // Nothing plays until the requested playlist arrives.
        assertFalse(service.isPlaying());

        // The playlist manager's part
        Playlist other = playlist("T/playlist_1", Playlist.RepeatMode.OFF);
        // onPlaylistLoaded hands over the playlist object. The PLAYLIST_LOADED broadcast with its
        // id then makes the service switch to it and play track 1.
        AudioService.onPlaylistLoaded(other);
        Intent loaded = new Intent(PM + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", "T/playlist_1");
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, other.getCurrentIndex());

        // Not loaded: an error
        play.putExtra(P + "extra.PLAYLIST_ID", "U/playlist_2");
        send(play);
        Intent notLoaded = new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        heard.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();
        // PLAYLIST_NOT_LOADED yields exactly one ERROR carrying the no-playlist text, and the
        // current playlist is kept.
        assertEquals("[ERROR " + app.getString(R.string.error_no_playlist) + "]", heard.toString());
        assertSame(other, service.getPlaylist());
    }

    @Test
    public void tracksPlayFromAssetsOrCachedFilesAndABadSourceReportsAnError() throws Exception {
        File file = new File(app.getFilesDir(), "1.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://h/1.mp3", file.getPath());
        // Track 1's record gets a real file and is pinned, then installed under test_cache.dat.
        // AudioService's bind is answered with that cache service, so PLAY should open the local
        // file.
        map.setPinned("http://h/1.mp3", true);
        AudioCacheService.putCache("test_cache.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchTo("test_cache.dat");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new LocalBinder<>(cache));
        start().setPlaylist(playlist("S/playlist_0", Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        send("PLAY", 1);
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
        // A cached file counts as not streaming, and so does the asset track below.
        assertFalse(service.isStreaming());

        service.setPlaylist(new Playlist.PlaylistBuilder("A/playlist_0", "A").addTracks(new String[] {"tone_a.wav"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        service.setPlaylist(playlist("S/playlist_0", Playlist.RepeatMode.OFF));
        // addException makes the shadow player throw for that source, which must surface as an
        // ERROR with the failed-to-open text and leave the service stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://h/0.mp3"), new IOException("unreachable"));
        heard.clear();
        send("PLAY", 0);
        assertTrue(heard.toString(), heard.contains("ERROR " + app.getString(R.string.failed_to_open_url, "http://h/0.mp3")));
        assertTrue(service.isStopped());
    }
}
