package com.mivorio.dev341420.app412749;

/**
 * Metadata listener for one item. Loaded results are passed to showTrackInfo together with that
 * item.
 */
final class Audioplayer_1626060172_966a81a8db$16 implements MetadataTask.ResultListener {
    final /* synthetic */ Audioplayer_1626060172_966a81a8db this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1626060172_966a81a8db$16(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override // com.mivorio.dev341420.app412749.MetadataTask.ResultListener
    public final void onShoutcastInfo(ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.mivorio.dev341420.app412749.MetadataTask.ResultListener
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadUri; every other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadUri = message;
        }
    }
}
