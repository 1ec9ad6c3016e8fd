/*
 * Immutable holder that a tag lookup hands to its callback, with package-private final fields.
 */
package com.mivorio.dev341420.app412749;

/**
 * Tags of one track. Any of them may be null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
