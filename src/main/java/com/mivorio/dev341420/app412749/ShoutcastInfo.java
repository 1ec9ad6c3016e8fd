/*
 * Holds one stream host's status as read from the host. The numbers are kept as given, and a null
 * title becomes "". A fresh instance with the same values is still a different object, so identity
 * checks against empty() only match EMPTY itself.
 */
package com.mivorio.dev341420.app412749;

/**
 * A stream host's status, the fields of its 7.html line in their order. empty() is one shared
 * instance, which screens compare by identity.
 */
final class ShoutcastInfo {

    /**
     * All counts 0 and a blank title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null is stored as "" so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the host gives no title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
