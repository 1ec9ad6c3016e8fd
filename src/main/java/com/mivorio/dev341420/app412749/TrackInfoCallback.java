/*
 * Single-method receiver through which a background tag lookup delivers its TrackInfo.
 */
package com.mivorio.dev341420.app412749;

/**
 * Receives a tag lookup's result on the UI thread; null when no tags could be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
