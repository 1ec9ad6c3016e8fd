/*
 * A result listener tied to one activity and one audio item: station info is passed on to
 * showTrackInfo, and some error codes store the failing URL on the activity.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061099_5aa6bd0c65$16 implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audioplayer_1626061099_5aa6bd0c65 activity;

    Audioplayer_1626061099_5aa6bd0c65$16(Audioplayer_1626061099_5aa6bd0c65 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo loadResult) {
        // The item passed on is the one captured at construction, not one read from the activity
        // when the callback runs.
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -1 and -3 keep the URL in lastBadUri. -2, 0 and any other value are ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadUri = url;
                return;
            case -2:
            case 0:
            default:
                return;
        }
    }
}
