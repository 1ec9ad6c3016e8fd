/*
 * Static switches read by the cache code; each returns a constant, so every call gives the same
 * answer for the life of the process.
 */
package com.mivorio.dev341420.app412749;

/**
 * The cache switches. Nothing sets them, so both are always on.
 */
public final class CachePolicy {
    /**
     * When off, downloads and deletes are refused and records lose their downloaded mark.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * When on, QUEUED records are requested again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
