/*
 * Holds one track's URI, source type and display tags. It parcels them field by field in a fixed
 * order that the Parcel constructor reads back. A shared EMPTY item stands for no track, and
 * isSameAs treats tracks with equal URIs as the same even when they are different objects.
 */
package com.mivorio.dev341420.app412749;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The playlist resources and file name each type by its lower-case
     * word: asset, file, url, stream, feed.
     */
    public enum TrackType
    {
        ASSET, FILE, URL, STREAM, FEED;

        /**
         * A live stream has no end, so it cannot be cached, downloaded or set as a ringtone.
         */
        public boolean isLive()
        {
            return this == STREAM;
        }
    }

    /**
     * EMPTY has type URL and a null uri, title and description, and isSameAs rejects it as an
     * argument.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    AudioItem(String uri, String title, String description, TrackType source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them, so changing one side
     * without the other assigns values to the wrong fields.
     */
    protected AudioItem(Parcel in)
    {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws if the string is not a TrackType constant name.
        source = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // source must be non-null here, since its name() is called.
        dest.writeString(source.name());
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // A null first argument gives false; otherwise isSameAs decides, so areSame(x, EMPTY) is
        // always false.
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset()
    {
        return source == TrackType.ASSET;
    }

    /**
     * True for an http or https uri, which can be shared and fetched.
     */
    public boolean isRemote()
    {
        return URLUtil.isNetworkUrl(uri);
    }

    public boolean isCacheable()
    {
        // Only URL tracks qualify: a STREAM is also fetched over the network but is never cached.
        return source == TrackType.URL;
    }

    /**
     * The same object, or the same uri. The empty item matches nothing.
     */
    public boolean isSameAs(AudioItem o)
    {
        // EMPTY never matches as the argument, so even EMPTY.isSameAs(EMPTY) is false. An item
        // with a null uri matches only itself.
        return o != null && o != EMPTY && (o == this || (uri != null && uri.equals(o.uri)));
    }
}
