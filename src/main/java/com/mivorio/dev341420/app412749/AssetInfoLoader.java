/*
 * Reads a packaged asset's tags with a MediaMetadataRetriever in doInBackground. It then hands the
 * resulting TrackInfo to a TrackInfoCallback in onPostExecute, or null when reading fails.
 */
package com.mivorio.dev341420.app412749;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset. The loader owns the descriptor it is given and closes it.
 */
final class AssetInfoLoader extends InfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's slice inside the packaged file, because an
            // asset descriptor can point into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from the retriever, such as an unreadable source, yields null,
            // and the callback receives that null unchanged.
            return null;
        } finally {
            // This block runs on every path, success or failure, so the retriever is always
            // released and the descriptor always closed.
            try {
                // release() declares IOException from API 29 on
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
