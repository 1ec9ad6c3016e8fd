/*
 * Robolectric tests of AudioCacheMap. One fills a map with room for two entries with three uris
 * and waits for the delete listener to report the evicted one. The other checks how
 * newDownloadPath names files in the cache directory.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void insertBeyondCapacityEvictsOldestIdleItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String fromUri, String toPath, boolean success) {
                deleted.add(fromUri + " " + toPath + " " + success);
            }
        });
        File file = folder.newFile("b.mp3");
        // Entry a is downloading and entry c is queued, so b is the only entry holding a path with
        // no active status, and it is the one expected to go once c makes three.
        map.setStatus("a", CacheItem.CacheState.DOWNLOADING);
        map.setPath("b", file.getPath());
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        // The report can arrive late, so the loop sleeps and drains the main looper up to 500
        // times, about five seconds in all, and stops at the first report.
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[b " + file.getPath() + " true]", deleted.toString());
        assertFalse(file.exists());
        assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
    }

    @Test
    public void newDownloadPathSkipsExistingFiles() throws Exception {
        Robolectric.buildService(AudioCacheService.class).create();
        File dir = new File(AudioCacheMap.cacheDirectory);
        AudioCacheMap map = new AudioCacheMap();
        String uri = "http://127.0.0.1/music/song.mp3?x=1";
        // The query is dropped from the name, so ".../song.mp3?x=1" gives "song.mp3" while no such
        // file exists.
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(), map.newDownloadPath(uri));
        dir.mkdirs();
        new File(dir, "song.mp3").createNewFile();
        new File(dir, "song-1.mp3").createNewFile();
        // With song.mp3 and song-1.mp3 taken, the name moves on to the first free suffix, -2.
        assertEquals(new File(dir, "song-2.mp3").getAbsolutePath(), map.newDownloadPath(uri));
    }
}
