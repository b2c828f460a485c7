/*
 * Describes one audio, video or subtitle track as a Parcelable value that can travel in an Android
 * Parcel. Equality and hashing cover id, type, bitrate, width, height, name, groupId and
 * streamIndex. label, codec and mimeType are carried but ignored, so tracks that differ only there
 * count as equal. Two shared instances stand for turning captions off and for automatic quality,
 * and toString recognizes them by identity, not by equals. writeToParcel and the Parcel
 * constructor must keep the same field order, because the Parcel stores values without names.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Information about an available track.
 */
public final class MediaTrack2 implements Parcelable {



    /** Track is a audio track. */
    public static final int TRACK_TYPE_AUDIO = 1;

    /** Track is a video track. */
    public static final int TRACK_TYPE_VIDEO = 2;

    /** Track is a subtitle track. */
    public static final int TRACK_TYPE_SUBTITLE = 3;





    /** Special track used to turn off captions. */
    public static final MediaTrack2 TURN_OFF_CAPTIONS =
            new MediaTrack2(-1, TRACK_TYPE_SUBTITLE, -1,
                    -1, -1, null, null,
                    null, null);

    /** Special track for auto quality. */
    public static final MediaTrack2 AUTO_TRACK =
            new MediaTrack2(-2, TRACK_TYPE_VIDEO, -1,
                    -1, -1, null, null,
                    null, null);

    /** Track identifier. */
    public final int id;

    /** Type of the given track. */
    public final int type;

    /** Height of the track. */
    public final int height;

    /** Width of the track. */
    public final int width;

    /** Track bit rate. */
    public final int bitrate;

    /** Name of the track. */
    public final String name;


    /**
     * This is the only non-final field, and equals and hashCode leave it out. Changing it
     * therefore does not move a track already stored in a hash-based collection.
     */
    public String label;

    /** Codec of the track. */
    public final String codec;

    /** MIME type of the track. */
    public final String mimeType;



    /**
     * Set to -1 by the nine-argument constructor. equals and hashCode include it, so an otherwise
     * identical track with another index is a different key.
     */
    public final int streamIndex;




    /**
     * Set to null by the nine-argument constructor. equals compares it with Objects.equals, so two
     * null groupIds match.
     */
    public final String groupId;





    /**
     * Both shared instances are built with this constructor. It sets streamIndex to -1 and groupId
     * to null because every final field must be assigned exactly once.
     */
    public MediaTrack2(int id,
                int type,
                int height,
                int width,
                int bitrate,
                String name,
                String label,
                String codec,
                String mimeType) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.name = name;
        this.label = label;
        this.codec = codec;
        this.mimeType = mimeType;

        streamIndex = -1;
        groupId=null;
    }


    /**
     * groupId comes before streamIndex here, and height comes before width. Swapping either pair
     * still compiles without error, because each pair shares a type.
     */
    public MediaTrack2(int id,
                int type,
                int height,
                int width,
                int bitrate,
                String name,
                String label,
                String codec,
                String mimeType,
                String groupId,
                int streamIndex) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.name = name;
        this.label = label;
        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = streamIndex;
    }

    /**
     * Strings are compared with Objects.equals, so null matches null. For example, two tracks with
     * id 3 and the same type, sizes, bitrate, name, groupId and streamIndex are equal even if
     * their codecs differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MediaTrack2 other = (MediaTrack2) o;
        return id == other.id
                && type == other.type
                && bitrate == other.bitrate
                && width == other.width
                && height == other.height
                && Objects.equals(groupId, other.groupId)
                && streamIndex == other.streamIndex
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {

        // Hashes only what equals compares, so equal tracks hash alike.
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + streamIndex;
        return result;
    }

    /**
     * The two shared instances are checked by reference first. A copy rebuilt from a Parcel with
     * identical values therefore prints in the bracket form, not their fixed text.
     */
    @Override
    public String toString() {
        if(this == TURN_OFF_CAPTIONS)return "Turn off captions";
        if(this == AUTO_TRACK)return "Auto";
        String type = this.type == TRACK_TYPE_AUDIO ?
                "aud" : this.type == TRACK_TYPE_VIDEO ?
                "vid" : this.type == TRACK_TYPE_SUBTITLE ?
                "sub" : "unknown";

        // bitrate / 1024 is integer division, so 128000 prints as 125kbps and -1 prints as 0kbps,
        // since Java truncates toward zero.
        return "[" + id + ": " + type + ", " + name + ", " + width + " x " + height + ", "
                + bitrate / 1024 + "kbps, groupId " + groupId +", streamIndex "
                + streamIndex+", codec "+codec+", mimeType "+ mimeType+"]";
    }


    @Override
    public int describeContents() {
        // Returns 0, which declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, type, bitrate, width, height, name, streamIndex, groupId, codec,
        // mimeType, label, which differs from both constructors. The Parcel constructor reads
        // exactly this sequence, so any change must be made on both sides.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(name);
        dest.writeInt(streamIndex);
        dest.writeString(groupId);
        dest.writeString(codec);
        dest.writeString(mimeType);
        dest.writeString(label);
    }

    /**
     * Mirrors writeToParcel step by step. Reading height before width would swap the two without
     * error, since both are ints. Each call builds a new object and never returns one of the
     * shared instances.
     */
    protected MediaTrack2(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        bitrate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        name = in.readString();
        streamIndex = in.readInt();
        groupId = in.readString();
        codec = in.readString();
        mimeType = in.readString();
        label = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild tracks from a Parcel,
     * and newArray lets it allocate typed arrays.
     */
    public static final Creator<MediaTrack2> CREATOR = new Creator<MediaTrack2>() {
        @Override
        public MediaTrack2 createFromParcel(Parcel in) {
            return new MediaTrack2(in);
        }

        @Override
        public MediaTrack2[] newArray(int size) {
            return new MediaTrack2[size];
        }
    };
}
