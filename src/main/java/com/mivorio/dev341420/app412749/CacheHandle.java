/*
 * Maps a source URI to its stored item name and path; StatusListener is told a URI's new CacheItem
 * state.
 */
package com.mivorio.dev341420.app412749;

/**
 * Looks up where a source URI is stored in the audio cache.
 */
public interface CacheHandle {
    String getItemName(String fromUri);

    String getItemPath(String fromUri);

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
    }
}
