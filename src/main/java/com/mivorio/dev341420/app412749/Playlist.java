/*
 * Holds a fixed array of AudioItem, the public mode fields and a mutable current index, and moves
 * that index through a play order that is either the item order or a shuffled permutation.
 * PlaylistBuilder gathers the parallel track arrays, expands feeds over HTTP and turns the arrays
 * into a Playlist. PlaylistLoader saves a playlist as JSON and rebuilds it. The public files,
 * titles, descriptions and trackTypes arrays are filled at construction, so changing them later
 * does not change the items.
 */
package com.mivorio.dev341420.app412749;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the play order and the shuffle and repeat
 * modes. A screen and AudioService may share one Playlist object, so a change made by either is
 * seen by both.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; COMPLETED is the end of a track in AudioService.
     */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /**
     * Shared by all playlists and created lazily by init under the class lock; shuffle calls init
     * itself, so it works even if no one else did.
     */
    private static Random random;

    /**
     * "&lt;Screen&gt;/playlist_N"
     */
    public String id = "";
    public String title = "";
    /**
     * The asset subfolder of the tracks; "" is the assets root.
     */
    public String folder = "";
    public String ownerName = "";
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The tracks as parallel arrays, each entry of trackTypes a track-type word.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final AudioItem[] items;
    /**
     * order[k] is the index of the k-th item played.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Private, so a Playlist comes only from PlaylistBuilder.build or PlaylistLoader.load; order
     * starts as the identity permutation.
     */
    private Playlist(AudioItem[] items)
    {
        this.items = items;
        int n = items.length;
        files = new String[n];
        titles = new String[n];
        descriptions = new String[n];
        trackTypes = new String[n];
        order = new int[n];
        for (int i = 0; i < n; i++)
        {
            files[i] = items[i].uri;
            titles[i] = items[i].title;
            descriptions[i] = items[i].description;
            // The lower-case name, such as "feed" for FEED, is a word that trackType reads back,
            // since it compares ignoring case.
            trackTypes[i] = items[i].source.name().toLowerCase(Locale.US);
            order[i] = i;
        }
    }

    public static void init()
    {
        synchronized (Playlist.class)
        {
            // The null check inside the lock means repeated calls create only one Random.
            if (random == null)
            {
                random = new Random();
            }
        }
    }

    /**
     * True if any track of the resource arrays is a feed, which only an EXPAND turns into tracks.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        for (String type : context.getResources().getStringArray(typesId))
        {
            // Matching goes through trackType and ignores case, so any spelling of feed counts,
            // and an unknown word counts as a url, not a feed.
            if (trackType(type) == AudioItem.TrackType.FEED)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown word is a url.
     */
    static AudioItem.TrackType trackType(String word)
    {
        for (AudioItem.TrackType type : AudioItem.TrackType.values())
        {
            // "Feed" and "FEED" both give FEED; the first matching constant wins.
            if (type.name().equalsIgnoreCase(word))
            {
                return type;
            }
        }
        return AudioItem.TrackType.URL;
    }

    public int size()
    {
        return items.length;
    }

    public boolean matches(Playlist o)
    {
        // Only the ids are compared, so two playlists with the same id but different tracks match;
        // hasSameItems compares the tracks.
        return o != null && id.equals(o.id);
    }

    public boolean isSameInstance(Object o)
    {
        return this == o;
    }

    public boolean hasSameItems(Playlist o)
    {
        if (o == null || o.items.length != items.length)
        {
            return false;
        }
        for (int i = 0; i < items.length; i++)
        {
            // Items are compared by reference, so only playlists that share the same AudioItem
            // objects count as the same, not ones whose fields are equal.
            if (items[i] != o.items[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random play order. The items keep their indexes.
     */
    public void shuffle()
    {
        // Collections.shuffle over the index list gives a permutation, so each index appears
        // exactly once in order.
        init();
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
        {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, random);
        for (int i = 0; i < items.length; i++)
        {
            order[i] = shuffled.get(i);
        }
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // A value out of range other than -1 is ignored and leaves the current index unchanged.
        if (index == -1 || isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check keeps isCurrentIndex(-1) false when nothing is current.
        return currentIndex != -1 && currentIndex == index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.length;
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items[index] : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items[index].uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.length; i++)
        {
            // Reference identity is used, not equals.
            if (items[i] == item)
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.length; i++)
        {
            // Items with a null uri are skipped, a null argument finds nothing, and for duplicate
            // URIs the first match wins.
            if (items[i].uri != null && items[i].uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The play order of the current mode: shuffled under SHUFFLE, else the items' own.
     */
    private int playIndex(int position)
    {
        // Under SEQUENTIAL the position is the index itself. order keeps its shuffle meanwhile, so
        // switching back to SHUFFLE resumes the same permutation.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition()
    {
        // A linear search for where currentIndex sits in the current play order; -1 when no track
        // is current. With order {2,0,1} under SHUFFLE and current 0, the position is 1.
        for (int k = 0; k < items.length; k++)
        {
            if (playIndex(k) == currentIndex)
            {
                return k;
            }
        }
        return -1;
    }

    /**
     * Moves back in the play order. From the first track it wraps only under ALL_TRACKS; with no
     * current track it goes to the first.
     */
    public void previous()
    {
        if (items.length == 0)
        {
            return;
        }
        // The position is recomputed on every call, so a change of shuffleMode between calls takes
        // effect at once.
        int k = playPosition();
        if (k == -1)
        {
            currentIndex = playIndex(0);
        }
        else if (k > 0)
        {
            currentIndex = playIndex(k - 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            // Under OFF or ONE_TRACK the first track stays current.
            currentIndex = playIndex(items.length - 1);
        }
    }

    /**
     * Moves on in the play order. MANUAL wraps at the end only under ALL_TRACKS. COMPLETED stays on
     * the track under ONE_TRACK, wraps under ALL_TRACKS, and under OFF leaves no current track at
     * the end. With no current track it goes to the first.
     */
    public void next(AdvanceReason reason)
    {
        if (items.length == 0)
        {
            return;
        }
        // Trace with order {2,0,1} under SHUFFLE and current 1, which is at the last position 2:
        // MANUAL under OFF leaves 1, COMPLETED under OFF sets -1, and under ALL_TRACKS either
        // reason moves to 2.
        int k = playPosition();
        if (k == -1)
        {
            currentIndex = playIndex(0);
        }
        else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
        {
            // Stays on the same track
        }
        else if (k < items.length - 1)
        {
            currentIndex = playIndex(k + 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = playIndex(0);
        }
        else if (reason == AdvanceReason.COMPLETED)
        {
            currentIndex = -1;
        }
    }

    /**
     * Builds a playlist from track arrays. A screen builds from its resource arrays, a playlist
     * manager from a playlist's arrays (the seed) plus the resource arrays; a feed entry is
     * fetched and replaced by its episodes.
     */
    public static class PlaylistBuilder
    {
        /**
         * phase goes from PENDING to RUNNING during addTracks or build, then to DONE; it is
         * volatile so another thread polling isPending or isRunning sees the change.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String id = "";
        public String title = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName = "";
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * cancel may set this from any thread. It is checked between tracks, so a cancel takes
         * effect after the current feed fetch finishes and does not interrupt it.
         */
        private volatile boolean cancelled;
        private volatile int phase = PENDING;
        /**
         * Once a feed failure sets this it stays set, so every later build on this builder returns
         * null.
         */
        private boolean failed;

        /**
         * The title is the activity's title.
         */
        public PlaylistBuilder(Context context)
        {
            if (context instanceof Activity)
            {
                // Any other kind of context leaves the title empty.
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of four string arrays.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            // addTracks reads the other three arrays at each position of files, so all four must
            // be at least as long as files.
            String[] newFiles = context.getResources().getStringArray(filesId);
            String[] newTitles = context.getResources().getStringArray(titlesId);
            String[] newDescriptions = context.getResources().getStringArray(descriptionsId);
            String[] newTypes = context.getResources().getStringArray(typesId);
            return addTracks(newFiles, newTitles, newDescriptions, newTypes);
        }

        /**
         * Appends the tracks to the seed. A feed is fetched over HTTP and its episodes go in its
         * place; a feed that cannot be read makes build return null.
         */
        public PlaylistBuilder addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes)
        {
            phase = RUNNING;
            // The current arrays, which hold the seed, are copied so the new tracks can be
            // appended after them.
            List<String> f = new ArrayList<>(Arrays.asList(files));
            List<String> t = new ArrayList<>(Arrays.asList(titles));
            List<String> d = new ArrayList<>(Arrays.asList(descriptions));
            List<String> y = new ArrayList<>(Arrays.asList(trackTypes));
            // On cancel the loop stops, but the tracks gathered so far still replace the arrays;
            // build then returns null.
            for (int i = 0; i < newFiles.length && !cancelled; i++)
            {
                if (trackType(newTypes[i]) == AudioItem.TrackType.FEED)
                {
                    try
                    {
                        readFeed(newFiles[i], f, t, d, y);
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        e.printStackTrace();
                        // Episodes read before the error stay in the lists, and the entries after
                        // the failing feed are still processed.
                        failed = true;
                    }
                }
                else
                {
                    f.add(newFiles[i]);
                    t.add(newTitles[i]);
                    d.add(newDescriptions[i]);
                    y.add(newTypes[i]);
                }
            }
            files = f.toArray(new String[0]);
            titles = t.toArray(new String[0]);
            descriptions = d.toArray(new String[0]);
            trackTypes = y.toArray(new String[0]);
            phase = DONE;
            return this;
        }

        /**
         * Each &lt;item&gt; with an &lt;enclosure url&gt; is an episode, a url track; the url is
         * taken relative to the feed's address.
         */
        private static void readFeed(String feedUrl, List<String> f, List<String> t, List<String> d, List<String> y) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try
            {
                int code = connection.getResponseCode();
                // Integer division accepts any 2xx, since 204 / 100 = 2; a 3xx that
                // HttpURLConnection did not follow itself throws.
                if (code / 100 != 2)
                {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                // inItem keeps the channel's own title and description from being taken for an
                // episode's.
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        String name = parser.getName();
                        if ("item".equals(name))
                        {
                            inItem = true;
                            // These are reset for each item so that fields of a previous item
                            // never carry into an item that lacks them.
                            itemTitle = null;
                            itemDescription = null;
                            enclosure = null;
                        }
                        else if (inItem && "title".equals(name))
                        {
                            // nextText moves the parser to the closing title tag, so the loop's
                            // next() continues after it.
                            itemTitle = parser.nextText();
                        }
                        else if (inItem && "description".equals(name))
                        {
                            itemDescription = parser.nextText();
                        }
                        else if (inItem && "enclosure".equals(name))
                        {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
                    {
                        inItem = false;
                        // An item with no enclosure url is skipped; a later enclosure in the same
                        // item replaces an earlier one.
                        if (enclosure != null)
                        {
                            f.add(new URL(new URL(feedUrl), enclosure.trim()).toString());
                            t.add(itemTitle != null ? itemTitle.trim() : "");
                            d.add(itemDescription != null ? itemDescription.trim() : "");
                            y.add("url");
                        }
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * Null if cancelled or a feed failed. No tracks make a valid, empty playlist.
         */
        public Playlist build()
        {
            phase = RUNNING;
            Playlist result = null;
            if (!cancelled && !failed)
            {
                // All four arrays are read at each index, so they must all be the same length as
                // files.
                AudioItem[] items = new AudioItem[files.length];
                for (int i = 0; i < items.length; i++)
                {
                    // Each trackTypes word goes through trackType, so an unknown word becomes a
                    // URL item.
                    items[i] = new AudioItem(files[i], titles[i], descriptions[i], trackType(trackTypes[i]));
                }
                result = new Playlist(items);
                result.id = id;
                result.title = title;
                result.ownerName = ownerName;
                result.expandMode = expandMode;
                result.shuffleMode = shuffleMode;
                result.repeatMode = repeatMode;
                // The shuffled order is built fresh here; currentIndex stays -1 until a caller
                // sets it.
                if (shuffleMode == ShuffleMode.SHUFFLE)
                {
                    result.shuffle();
                }
            }
            phase = DONE;
            return result;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return phase == PENDING;
        }

        public boolean isRunning()
        {
            return phase == RUNNING;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder:
     * {id,title,ownerName,expandMode,shuffleMode,repeatMode,folder,currentIndex,timestamp,
     * items:[{uri,title,description,type,artist,album,year}]}.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public and volatile so that another thread can write CANCELLED directly. load checks it
         * between reads and between items, and setState never overwrites it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in ms.
         */
        public long timestamp;

        /**
         * Set by the constructor for saving or by a finished load; toPlaylist returns it only when
         * FINISHED.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist ends FAILED.
         */
        public void load(Context context, String name) throws IOException
        {
            setState(LoaderState.RUNNING);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput throws FileNotFoundException, an IOException, which the catch
                // below rethrows after setting FAILED.
                try (InputStream in = context.openFileInput(name))
                {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = in.read(buffer))
                    {
                        bytes.write(buffer, 0, n);
                    }
                }
                // A cancel returns without touching playlist or timestamp and leaves the state
                // CANCELLED.
                if (state == LoaderState.CANCELLED)
                {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray list = json.getJSONArray("items");
                AudioItem[] items = new AudioItem[list.length()];
                for (int i = 0; i < items.length && state != LoaderState.CANCELLED; i++)
                {
                    JSONObject o = list.getJSONObject(i);
                    // Missing string fields become null; a missing type becomes a url item through
                    // trackType's fallback.
                    items[i] = new AudioItem(o.optString("uri", null), o.optString("title", null), o.optString("description", null), trackType(o.optString("type")));
                    items[i].artist = o.optString("artist", null);
                    items[i].album = o.optString("album", null);
                    items[i].year = o.optString("year", null);
                }
                if (state == LoaderState.CANCELLED)
                {
                    return;
                }
                Playlist result = new Playlist(items);
                result.id = json.getString("id");
                result.title = json.optString("title");
                result.ownerName = json.optString("ownerName");
                // valueOf throws IllegalArgumentException on an unknown name and a missing key
                // throws JSONException; both end as FAILED below.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.folder = json.optString("folder");
                // setCurrentIndex ignores a stored index that is out of range, so the playlist is
                // left with no current track.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                if (result.shuffleMode == ShuffleMode.SHUFFLE)
                {
                    // The shuffled order is not stored, so a reloaded SHUFFLE playlist gets a new
                    // random order.
                    result.shuffle();
                }
                // A missing timestamp fails the load even after the playlist was parsed; timestamp
                // is set only on success.
                timestamp = json.getLong("timestamp");
                playlist = result;
                setState(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // A malformed file does not make load throw, so the caller must check isFailed;
                // I/O errors still propagate.
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Writes name.tmp, then renames it over name.
         */
        public void save(Context context, String name) throws IOException
        {
            setState(LoaderState.RUNNING);
            try
            {
                // Requires playlist to be set, either by the constructor taking a Playlist or by a
                // finished load.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("ownerName", playlist.ownerName);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("folder", playlist.folder);
                // Written as -1 when nothing is current, which load restores as no current track.
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.source.name().toLowerCase(Locale.US));
                    // JSONObject.put with a null value removes the key, so missing tags are left
                    // out and load reads them back as null.
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    list.put(o);
                }
                json.put("items", list);
                File file = context.getFileStreamPath(name);
                // Writing to a temporary file first means that a crash during the write leaves the
                // previous file whole.
                File temp = context.getFileStreamPath(name + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp))
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // If the rename fails, the temporary file is removed and the old file is kept.
                if (!temp.renameTo(file))
                {
                    temp.delete();
                    throw new IOException("Unable to rename " + temp + " to " + file);
                }
                setState(LoaderState.FINISHED);
            }
            catch (JSONException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * A cancel from another thread is not overwritten.
         */
        private synchronized void setState(LoaderState newState)
        {
            // Once the state is CANCELLED, later RUNNING, FINISHED or FAILED states are dropped,
            // so a cancelled load stays CANCELLED.
            if (state != LoaderState.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * The loaded playlist, or null.
         */
        public Playlist toPlaylist(Context context)
        {
            // Null while pending, running, failed or cancelled.
            return state == LoaderState.FINISHED ? playlist : null;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
