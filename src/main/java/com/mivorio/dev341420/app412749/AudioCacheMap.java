/*
 * Tracks per-URI download records (state, pin, file path, progress) in a bounded LinkedHashMap
 * ordered from least to most recently updated. Every mutator goes through update(), which moves
 * the record to the end and evicts old records past capacity. The files of evicted records are
 * deleted afterwards, outside the lock, by delete(). load() and save() move the records to and
 * from a versioned binary file in app storage, and snapshot() and copy() hand out detached copies.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache records, keyed by source URI and kept in the order they were last updated. It
 * is used from the main thread and from worker threads, so every method locks the map; listeners
 * are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Called from the FileDeleter callback with the evicted record's URI, its file path and
     * whether the delete succeeded.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * The capacity of this shared map comes from AudioCacheService.defaultCapacity() when the
     * class is initialised.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Where downloads go: audio_cache in the app's files folder, set by AudioCacheService when it is created.
     */
    static String cacheDirectory;

    /**
     * These fields are volatile so a listener set on one thread is seen by workers. Callers copy
     * the field to a local before the null check and the call.
     */
    volatile CacheHandle.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Eviction happens only when a new URI is added, and QUEUED or DOWNLOADING records are never
     * evicted, so the map can grow past this count.
     */
    private final int capacity;
    /**
     * The field is not final because load() swaps in a new map under the lock instead of clearing
     * this one.
     */
    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A copy, so later changes to the map do not show in it.
     */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // A URI with no record gets CacheItem.empty() rather than null.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized String getItemName(String uri) {
        String path = getItemPath(uri);
        // For "/data/audio_cache/song.mp3" this gives "song.mp3"; a path with no slash is returned
        // whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Never null: "" when the URI has no record.
     */
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // Downloaded means pinned, not that the file exists, so AudioService also checks the file.
        return item != null && item.pinned;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the record if needed. Only a change of state is reported to statusListener.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        List<CacheItem> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            // Even a plain state write counts as an update, so it refreshes the record's recency
            // and may evict others.
            CacheItem item = update(uri, evicted);
            // The comparison comes before the write, so the listener fires once per real
            // transition, such as QUEUED to DOWNLOADING, and not for a repeated DOWNLOADING.
            changed = item.state != status;
            item.state = status;
        }
        // Deleting and notifying after the synchronized block keeps file work and listener code
        // from running while other threads wait on the map.
        delete(evicted);
        CacheHandle.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uri, status);
    }

    public void setPinned(String uri, boolean pinned) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            update(uri, evicted).pinned = pinned;
        }
        delete(evicted);
    }

    public void setPath(String uri, String path) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            update(uri, evicted).path = path;
        }
        delete(evicted);
    }

    /**
     * URIs without a record are ignored.
     */
    public synchronized void setProgress(String uri, int progress) {
        // The containsKey check matters: update() is passed null for evicted, and only an existing
        // URI keeps it out of the branch that adds to that list.
        if (items.containsKey(uri))
            update(uri, null).progress = progress;
    }

    public void setItemState(String uri, int progress, CacheItem.CacheState status) {
        // Progress is set first, and setProgress ignores an unknown URI. So for a new URI the
        // progress is dropped, and setStatus creates the record without it.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The guessed file name in the cache folder, with -1, -2... added until no such file exists.
     */
    public synchronized String newDownloadPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        // The test dot > 0 keeps a name with a leading dot, such as ".hidden", whole and gives it
        // no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); i++)
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    /**
     * Copies every record of other into this map; other's record wins for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's records are copied under its own lock before this map's lock is taken,
        // so the two locks are never held together.
        List<CacheItem> source = other.snapshot();
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : source) {
                // Each merged record goes through update(), so it becomes most recent and can
                // evict this map's older records.
                CacheItem target = update(item.fromUri, evicted);
                target.state = item.state;
                target.pinned = item.pinned;
                target.path = item.path;
                target.progress = item.progress;
            }
        }
        delete(evicted);
    }

    /**
     * Replaces the records with those of the named file. A missing file throws
     * FileNotFoundException; a cancel returns early and leaves the records as they were.
     */
    public void load(Context context, String name, CancelFlag cancelFlag) throws IOException {
        // Records go into a separate map so that a failure or a cancel partway through leaves the
        // current records untouched.
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        // openFileInput throws FileNotFoundException when the file is absent, and AudioCacheLoader
        // reports that case separately.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            // The version is read to keep the stream aligned, and its value is not used.
            in.readInt(); // version
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // The flag is checked before each record, so a cancel takes effect between
                // records, and the finally block still closes the stream.
                if (cancelFlag != null && cancelFlag.isCancelled())
                    return;
                CacheItem item = new CacheItem();
                item.fromUri = in.readUTF();
                item.path = in.readUTF();
                item.progress = in.readInt();
                String state = in.readUTF();
                // A state name that is not in CacheState leaves the record's default state, where
                // valueOf would throw.
                for (CacheItem.CacheState s : CacheItem.CacheState.values())
                    if (s.name().equals(state))
                        item.state = s;
                item.pinned = in.readBoolean();
                // A duplicate URI in the file keeps the later record, but in the position of the
                // first.
                loaded.put(item.fromUri, item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            // Swapping the reference under the lock publishes the complete set to other threads at
            // once.
            items = loaded;
        }
    }

    /**
     * Writes a snapshot to name + ".tmp", then renames it over the named file. A cancel deletes
     * the temporary file and returns.
     */
    public void save(Context context, String name, CancelFlag cancelFlag) throws IOException {
        // Taking the snapshot first lets the file be written without holding the lock.
        List<CacheItem> records = snapshot();
        File tmp = context.getFileStreamPath(name + ".tmp");
        // Writing a temporary file and then renaming it keeps the previous file whole if this
        // write fails or is cancelled.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name + ".tmp", Context.MODE_PRIVATE)));
        try {
            // The layout is format 1, then the count, then per record the URI, path, progress,
            // state name and pinned flag, in the order load() reads them.
            out.writeInt(1);
            // The count is written before the loop, so a cancelled write leaves a short file; that
            // file is deleted below rather than renamed.
            out.writeInt(records.size());
            for (CacheItem item : records) {
                if (cancelFlag != null && cancelFlag.isCancelled())
                    break;
                out.writeUTF(item.fromUri);
                out.writeUTF(item.path);
                out.writeInt(item.progress);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
            }
        } finally {
            out.close();
        }
        if (cancelFlag != null && cancelFlag.isCancelled())
            tmp.delete();
        else if (!tmp.renameTo(context.getFileStreamPath(name)))
            throw new IOException("Unable to rename " + tmp);
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values())
            list.add(copy(item));
        return list;
    }

    /**
     * The record for uri, created if absent and moved to the most recently updated end. A new
     * record beyond capacity evicts the least recently updated one that is not queued or
     * downloading into evicted.
     */
    private CacheItem update(String uri, List<CacheItem> evicted) {
        // Removing and then re-putting moves an existing record to the end, because this
        // LinkedHashMap keeps insertion order, not access order.
        CacheItem item = items.remove(uri);
        if (item == null) {
            item = CacheItem.empty();
            item.fromUri = uri;
            Iterator<CacheItem> it = items.values().iterator();
            // Evicts from the oldest end until there is room for one more, skipping active
            // downloads. With capacity 3 and records A (DOWNLOADING), B and C, adding D removes
            // only B, leaving A, C and D.
            while (items.size() >= capacity && it.hasNext()) {
                CacheItem old = it.next();
                if (old.state != CacheItem.CacheState.QUEUED && old.state != CacheItem.CacheState.DOWNLOADING) {
                    it.remove();
                    evicted.add(old);
                }
            }
        }
        items.put(uri, item);
        return item;
    }

    /**
     * Deletes the files of evicted records and reports each result to deleteListener.
     */
    private void delete(List<CacheItem> evicted) {
        for (final CacheItem item : evicted) {
            // A record whose file is already missing is dropped with no delete and no listener
            // call.
            if (new File(item.path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // deleteListener is read when the result arrives, not when the eviction
                        // happened.
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onDelete(item.fromUri, item.path, result);
                    }
                }).execute(item.path);
            }
        }
    }

    /**
     * Copies every field onto the record that CacheItem.empty() returns, so readers work with
     * values detached from the map's own record.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem c = CacheItem.empty();
        c.state = item.state;
        c.pinned = item.pinned;
        c.fromUri = item.fromUri;
        c.path = item.path;
        c.progress = item.progress;
        return c;
    }
}
