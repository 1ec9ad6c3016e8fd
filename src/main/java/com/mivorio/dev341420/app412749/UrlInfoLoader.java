/*
 * Runs a tag lookup off the UI thread. doInBackground gives the first string to a
 * MediaMetadataRetriever and picks the data-source call by prefix, and readTags builds the
 * TrackInfo from the retriever. onPostExecute passes that result, or null after a runtime failure,
 * to the callback given at construction.
 */
package com.mivorio.dev341420.app412749;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by an http(s) URL, a file:// URI or a plain path.
 */
final class UrlInfoLoader extends InfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;

    UrlInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Network sources use the header-map overload, and the empty map adds no request
                // headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure in setting the source or reading tags becomes a null result,
            // which the callback receives as "no tags".
            return null;
        } finally {
            try {
                // release() declares IOException from API 29 on
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
