package com.mivorio.dev341420.app412749;

/**
 * Metadata listener for one item. Loaded results are passed to access$3300 together with that
 * item.
 */
final class Audioplayer_1626060172_966a81a8db$16 implements MetadataFetchTask.DownloadListener2 {
    final /* synthetic */ Audioplayer_1626060172_966a81a8db this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1626060172_966a81a8db$16(Audioplayer_1626060172_966a81a8db activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override // com.mivorio.dev341420.app412749.MetadataFetchTask.DownloadListener2
    public final void onItemLoaded(LoadResult result) {
        Audioplayer_1626060172_966a81a8db.access$3300(this.this$0, this.val$item, result);
    }

    @Override // com.mivorio.dev341420.app412749.MetadataFetchTask.DownloadListener2
    public final void onItemError(String message, int code) {
        // Only codes -3 and -1 store the message in metadataError; every other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.metadataError = message;
        }
    }
}
