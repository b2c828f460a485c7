/*
 * Carries a display name, a subtitle and a Uri between Android components as a Parcelable value
 * that compares field by field. The Parcel constructor, reached through CREATOR, is the only
 * constructor, and it reads the three fields in the order writeToParcel writes them, so both sides
 * must change together.
 */
package app.playback;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class MediaItemInfo implements Parcelable {

    /**
     * The empty-string defaults are overwritten by the Parcel constructor, which stores null if
     * null was written.
     */
    private String name = "";
    private String subtitle = "";
    private Uri uri = null;

    protected MediaItemInfo(Parcel in) {
        name = in.readString();
        subtitle = in.readString();
        // Uri's class loader lets the Parcel find Uri's CREATOR when it rebuilds the nested
        // object.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public static final Creator<MediaItemInfo> CREATOR = new Creator<MediaItemInfo>() {
        @Override
        public MediaItemInfo createFromParcel(Parcel in) {
            return new MediaItemInfo(in);
        }

        @Override
        public MediaItemInfo[] newArray(int size) {
            return new MediaItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaItemInfo that = (MediaItemInfo) o;
        // The three fields are compared in order, any of them may be null. The first mismatch
        // returns false.
        return Objects.equals(name, that.name)
                && Objects.equals(subtitle, that.subtitle)
                && Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal items share a hash.
        return Objects.hash(name, subtitle, uri);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeParcelable(uri, flags);
    }
}
