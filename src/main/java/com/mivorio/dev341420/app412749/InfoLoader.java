/*
 * Gives AsyncTask subclasses a shared static helper that turns a MediaMetadataRetriever's tags
 * into a TrackInfo; each subclass supplies its own doInBackground and result handling.
 */
package com.mivorio.dev341420.app412749;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Screens hold one raw, so whichever lookup runs can be cancelled
 * the same way.
 */
abstract class InfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Artist, album and year of the retriever's source, or null when it has none of them. A year
     * missing from the tags is taken from the date, for example "20080101T000000.000Z" gives "2008".
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            // The album artist stands in when the track artist tag is absent.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only a date of four characters or more is cut; a shorter one leaves year null
            // instead of throwing from substring.
            if (date != null && date.length() >= 4) {
                year = date.substring(0, 4);
            }
        }
        // Single missing fields stay null inside the TrackInfo; null is returned only when all
        // three are missing.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
