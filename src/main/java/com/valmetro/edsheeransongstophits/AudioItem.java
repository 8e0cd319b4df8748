/*
 * Value object for one track: its uri, its display texts and its TrackType, with helpers that
 * classify the track and tell whether two items are the same track. The parcel form writes the
 * uri, title, description and type name first, then the artist, album and year. CREATOR reads them
 * back in that order, passing the first four through the constructor.
 */
package com.valmetro.edsheeransongstophits;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist. Parcelable, so it can go into a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, which is the same track as no other item.
     */
    public static AudioItem none() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Gives false for a null first item, a null second item or a missing uri.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Only uri and type decide. Two items with the same uri and different titles are the same
        // track, while the same uri as ASSET and as URL is not.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /**
     * True when the uri is a web address that can be shared.
     */
    public boolean hasLink() {
        // isNetworkUrl accepts only http and https addresses, so relative asset paths have no
        // link.
        return URLUtil.isNetworkUrl(uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache; live streams and assets cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // Requires a non-null type, since its name is written; items from none() have no type.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
