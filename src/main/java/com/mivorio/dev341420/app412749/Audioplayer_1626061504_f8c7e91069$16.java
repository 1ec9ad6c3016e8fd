/*
 * Receives metadata results for one item and forwards them to its owner: Shoutcast info goes to
 * showTrackInfo, error codes -3 and -1 store the stream URL in failedStreamUrl, and other codes
 * are ignored.
 */
package com.mivorio.dev341420.app412749;

final class Audioplayer_1626061504_f8c7e91069$16 implements MetadataTask.ResultListener {
  final Audioplayer_1626061504_f8c7e91069 owner;
  final AudioItem item;
  Audioplayer_1626061504_f8c7e91069$16(final Audioplayer_1626061504_f8c7e91069 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(final ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(final String url, final int error) {
    // remember the stream whose info could not be read
    if( error == -3 ||
     error == -1 ) {
      owner.failedStreamUrl = url;
    }
  }
}
