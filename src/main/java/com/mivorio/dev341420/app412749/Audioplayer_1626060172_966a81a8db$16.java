package com.mivorio.dev341420.app412749;

/**
 * Metadata listener for one item. Loaded results are passed to showTrackInfo together with that
 * item.
 */
final class Audioplayer_1626060172_966a81a8db$16 implements MetadataTask.ResultListener {
    final Audioplayer_1626060172_966a81a8db activity;
    final AudioItem item;

    Audioplayer_1626060172_966a81a8db$16(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastBadUri; every other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.activity.lastBadUri = url;
        }
    }
}
