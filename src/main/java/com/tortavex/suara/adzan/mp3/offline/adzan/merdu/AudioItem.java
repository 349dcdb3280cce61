package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One playlist track. Its type is one of "asset", "remote", "stream" or "playlist" (see
 * {@link Source}); asset urls are relative to the playlist folder.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, named by the track type in lower case. */
    public enum Source {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /** True for a live stream, which has station info instead of tags. */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", null);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String type;
    public Source source;

    /**
     * An unknown or empty type counts as "remote" for an http(s) url and as "asset" otherwise.
     */
    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.source = sourceOf(type, url);
    }

    static Source sourceOf(String type, String url) {
        for (Source source : Source.values()) {
            if (source.name().equalsIgnoreCase(type)) {
                return source;
            }
        }
        return isUrl(url) ? Source.REMOTE : Source.ASSET;
    }

    static boolean isUrl(String path) {
        String lower = (path == null) ? "" : path.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The shared placeholder; it has no url, so it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe {@link #matches}; two nulls are not the same track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** Remote files and streams have a url worth sharing; assets do not. */
    public boolean isShareable() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    /** Same url (not null) and same title. */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url)
                && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
