package com.mivorio.dev341420.app412749;

/**
 * Stream status listener bound to one player and one item.
 */
final class Audioplayer_1626061264_251839acd7$16
    implements MetadataTask.ResultListener
{

    Audioplayer_1626061264_251839acd7$16(Audioplayer_1626061264_251839acd7 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        player.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the stream URL in lastBadUri. Any other code is ignored.
        if(code == -3 || code == -1)
            player.lastBadUri = url;
    }

    final Audioplayer_1626061264_251839acd7 player;
    final AudioItem item;
}
