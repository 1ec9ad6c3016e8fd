/*
 * A plain mutable record with public fields. Strings default to "" rather than null, so fromUri
 * and path can be compared without null checks. empty() returns a fresh record in state NONE.
 */
package com.mivorio.dev341420.app412749;

/**
 * One record of the audio cache, keyed by its source URI (fromUri).
 */
public final class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /**
     * The downloaded file is recorded as present.
     */
    public boolean pinned;
    /**
     * The source URI this record is keyed by.
     */
    public String fromUri = "";
    public String path = "";
    /**
     * The stored playback position.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
