/*
 * Holds one set of playback settings: identifiers, a clip window, quality and bitrate limits,
 * permission flags, subtitle languages and display metadata. It also moves that set across Android
 * parcels. Instances come from the two static factories, from Builder.build or from a parcel, and
 * all but the parcel path go through the private constructor, which rejects a bad clip window.
 * Each Builder setter runs the tracking handle's check before storing its value. Some builder
 * fields feed a differently named result field, and toBuilder maps the other way so that a round
 * trip keeps token, videoId and playbackData in place.
 */
package app.playback;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import dash.Logger;

import app.tracking.ResourceHandle;

import org.json.JSONException;

/**
 * The player init params which can be used to start playing a video. Use the
 * builder to make a proper object.
 */
public final class VdoInitParams implements Parcelable{
    /**
     * Android's unparceling entry point; it delegates to the Parcel constructor.
     */
    public static final Creator<VdoInitParams> CREATOR = new Creator<VdoInitParams>() {
        @Override
        public VdoInitParams createFromParcel(Parcel in) {
            return new VdoInitParams(in);
        }

        @Override
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };

    public final String token;
    /**
     * Both constructors give this the token's value: the validating one copies token, and the
     * parcel one reads back what writeToParcel wrote from this field.
     */
    public final String authToken;
    public final String videoId;
    public final String playbackData;
    public final String referrer;
    /**
     * The clip window is in milliseconds; the validating constructor requires 0 <= start < end.
     * The factories and the Builder default to 0 and Integer.MAX_VALUE.
     */
    public final long clipStartMs;
    public final long clipEndMs;

    public final boolean isEncrypted;
    public final boolean autoPlay;
    public final boolean showControls;
    public final boolean allowRewind;
    public final boolean allowSeek;
    public final boolean allowCasting;
    public final int maxBitrate;
    /**
     * Never null on any path shown, because the Builder setter and the Parcel constructor both
     * turn null into an empty array and the factories pass an empty one. toBuilder relies on this
     * when it reads the length.
     */
    public final String[] subtitleLanguages;
    /**
     * ofToken uses 0, while ofVideoId and the Builder use Integer.MIN_VALUE.
     */
    public final int startQuality;
    public final boolean allowDownload;

    public final boolean preview;
    public final String playbackInfoJson;

    /**
     * The only non-final field. It is parcelled with Java serialization, so writeToParcel needs
     * every key and value to be Serializable.
     */
    public HashMap extras;

    public final MediaItemInfo thumbnail;
    public final boolean isPreroll;
    public final String title;
    public final String description;
    public final String posterUrl;

    /**
     * Positional constructor used by the factories and Builder.build. Its argument order differs
     * from the field order (startQuality comes before autoPlay, and maxBitrate before
     * subtitleLanguages), so callers must follow this signature and not the field list.
     */
    private VdoInitParams(final String token,
                          final String videoId,
                          final String playbackData,
                          final boolean isEncrypted,
                          final String referrer,
                          long clipStartMs,
                          long clipEndMs,
                          final int startQuality,
                          final boolean autoPlay,
                          final boolean showControls,
                          final boolean allowRewind,
                          final boolean allowSeek,
                          final int maxBitrate,
                          final String[] subtitleLanguages,
                          final boolean allowCasting,
                          final boolean allowDownload,
                          final boolean preview,
                          final String playbackInfoJson,
                          final HashMap extras,
                          final MediaItemInfo thumbnail,
                          final boolean isPreroll,
                          final String title,
                          final String description,
                          final String posterUrl) {

        // For example, start 5000 with end 5000 fails on start >= end, and a negative start or an
        // end of 0 also fails. The defaults of 0 and Integer.MAX_VALUE pass. The check runs before
        // any field is set.
        if (clipStartMs < 0 || clipEndMs <= 0 || clipStartMs >= clipEndMs) {
            throw new IllegalArgumentException("Invalid clipping data");
        }

        this.token = token;
        this.authToken = token;
        this.videoId = videoId;
        this.playbackData = playbackData;
        this.isEncrypted = isEncrypted;
        this.referrer = referrer;
        this.clipStartMs = clipStartMs;
        this.clipEndMs = clipEndMs;
        this.autoPlay = autoPlay;
        this.startQuality = startQuality;
        this.showControls = showControls;
        this.allowRewind = allowRewind;
        this.allowSeek = allowSeek;
        this.maxBitrate = maxBitrate;
        this.subtitleLanguages = subtitleLanguages;
        this.allowCasting = allowCasting;
        this.allowDownload = allowDownload;
        this.preview = preview;
        this.playbackInfoJson = playbackInfoJson;
        this.extras = extras;
        this.thumbnail = thumbnail;
        this.isPreroll = isPreroll;
        this.title = title;
        this.description = description;
        this.posterUrl = posterUrl;

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later read. Fields are assigned directly, so the clip-window check is not
     * applied to parcelled data.
     */
    private VdoInitParams(Parcel in) {
        token = in.readString();
        authToken = in.readString();
        videoId = in.readString();
        playbackData = in.readString();
        isEncrypted = in.readInt() != 0;
        referrer = in.readString();
        clipStartMs = in.readLong();
        clipEndMs = in.readLong();
        autoPlay = in.readInt() != 0;
        startQuality = in.readInt();
        showControls = in.readInt() != 0;
        allowRewind = in.readInt() != 0;
        allowSeek = in.readInt() != 0;
        maxBitrate = in.readInt();
        String[] recoveredSubs = in.createStringArray();
        // createStringArray gives null when a null array was written, and the empty array keeps
        // the field non-null for toBuilder.
        this.subtitleLanguages = recoveredSubs != null ? recoveredSubs : new String[]{};
        allowCasting = in.readInt() != 0;
        allowDownload = in.readInt() != 0;
        preview = in.readInt() != 0;
        playbackInfoJson = in.readString();
        // The cast is unchecked: readSerializable returns whatever object was written, including
        // null.
        extras = (HashMap) in.readSerializable();
        // MediaItemInfo's class loader lets the Parcel locate that class's CREATOR.
        thumbnail = in.readParcelable(MediaItemInfo.class.getClassLoader());
        isPreroll = in.readInt() != 0;
        title = in.readString();
        description = in.readString();
        posterUrl = in.readString();
    }

    /**
     * Stores token and videoId exactly as given, without checking them. The defaults match the
     * Builder's, except that startQuality is 0 here rather than Integer.MIN_VALUE.
     */
    public static VdoInitParams ofToken(String token, String videoId) {
        return new VdoInitParams(token, videoId, null, false, null, 0, Integer.MAX_VALUE, 0, true, true, false, false, Integer.MAX_VALUE, new String[]{}, false, true, false, null, new HashMap(), null, false, null, null, null);
    }

    /**
     * Checks the token with Logger.isJwtToken and stores the videoId only after passing it through
     * Logger.encodeVideoId.
     */
    public static VdoInitParams ofVideoId(String token, String videoId) {

        String newVideoId;
        try {
            if (!Logger.isJwtToken(token)) {
                throw new IllegalArgumentException("token is not in required format");
            }

            newVideoId = Logger.encodeVideoId(videoId);

        } catch (Exception e) {
            // The token check throws inside the try, so this catch replaces its message too. A
            // rejected token therefore also surfaces as the videoId message.
            throw new IllegalArgumentException("videoId is not in required format");
        }

        return new VdoInitParams(token, newVideoId, null, false, null, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, true, true, false, false, Integer.MAX_VALUE, new String[]{}, false, true, false, null, new HashMap(), null, false, null, null, null);
    }

    /**
     * The builder gets its own copy of subtitleLanguages, but it shares the extras map and the
     * thumbnail object with this instance.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(authToken);
        dest.writeString(videoId);
        dest.writeString(playbackData);
        dest.writeInt(isEncrypted ? 1 : 0);
        dest.writeString(referrer);
        dest.writeLong(clipStartMs);
        dest.writeLong(clipEndMs);
        dest.writeInt(autoPlay ? 1 : 0);
        dest.writeInt(startQuality);
        dest.writeInt(showControls ? 1 : 0);
        dest.writeInt(allowRewind ? 1 : 0);
        dest.writeInt(allowSeek ? 1 : 0);
        dest.writeInt(maxBitrate);
        dest.writeStringArray(subtitleLanguages);
        dest.writeInt(allowCasting ? 1 : 0);
        dest.writeInt(allowDownload ? 1 : 0);
        dest.writeInt(preview ? 1 : 0);
        dest.writeString(playbackInfoJson);
        dest.writeSerializable(extras);
        dest.writeParcelable(thumbnail, flags);
        dest.writeInt(isPreroll ? 1 : 0);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(posterUrl);
    }

    /**
     * Mutable accumulator for build(). authToken becomes the result's token, playbackData becomes
     * its videoId, and dataSource becomes its playbackData. Most other fields keep their names.
     */
    public static class Builder {

        private String authToken;
        private String videoId;
        private String playbackData;
        private String referrer;
        private boolean isEncrypted;
        private long clipStartMs = 0;
        /**
         * Integer.MAX_VALUE widened to long, which is 2147483647 ms, about 24.8 days.
         */
        private long clipEndMs = Integer.MAX_VALUE;
        private boolean autoPlay = true;
        private int startQuality = Integer.MIN_VALUE;
        private boolean showControls = true;
        private boolean allowRewind;
        private boolean allowSeek;
        private int maxBitrate = Integer.MAX_VALUE;
        private String[] subtitleLanguages = new String[]{};
        private boolean allowCasting;
        private boolean allowDownload = true;
        private boolean preview = false;
        private String playbackInfoJson;
        /**
         * Starts as an empty map so that an unset value still gives a real map to equals and to
         * serialization.
         */
        private HashMap extras = new HashMap();

        // Checked before every change to the builder
        private final ResourceHandle trackingSession = ResourceHandle.create(null);
        private MediaItemInfo thumbnail;
        private boolean isPreroll = false;
        private String title;
        private String description;
        private String posterUrl;
        private String dataSource;

        public Builder() {
        }

        /**
         * Forwards to setPlaybackInfo(auth, null), so the value lands in description, referrer and
         * the videoId-bound field, and posterUrl is cleared. The tracking check runs twice, once
         * here and once in setPlaybackInfo.
         */
        public Builder setAuthToken(String auth) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.setPlaybackInfo(auth, null);

            return this;
        }

        /**
         * Stores the argument in the field that build passes as videoId and derives referrer from
         * Logger.decodeVideoId.
         */
        public Builder setDataSource(String base64EncodedDataSource) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.playbackData = base64EncodedDataSource;
            this.isEncrypted = false;

            // playbackData and isEncrypted are already assigned before the decode. If the decode
            // fails, those changes stay, the stack trace is logged and an IllegalArgumentException
            // is thrown.
            try {
                this.referrer = Logger.decodeVideoId(base64EncodedDataSource);
            } catch (UnsupportedEncodingException | JSONException e) {
                Logger.error("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            }

            return this;
        }

        public Builder setPlaybackData(String playbackData) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            // This value becomes the result's playbackData, not its videoId.
            this.dataSource = playbackData;

            return this;
        }

        public Builder setDecryptedData(String decryptedData) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            // If encodeVideoId throws, the exception is swallowed and both assignments are
            // skipped, so playbackData and isEncrypted keep their previous values.
            try {
                this.playbackData = Logger.encodeVideoId(decryptedData);
                this.isEncrypted = false;

            } catch (Exception ignore) {
            }
            return this;
        }

        /**
         * Called directly or from setAuthToken. referrer gets Logger.md5Hex of playbackInfo, and
         * the encoded form of that referrer goes to the field that build passes as videoId.
         */
        public Builder setPlaybackInfo(String playbackInfo, String signature) {

            if (trackingSession != null) {
                trackingSession.check();
            }

            this.description = playbackInfo;
            this.posterUrl = signature;

            final String playbackInfoJson = Logger.md5Hex(playbackInfo);

            this.referrer = playbackInfoJson;

            // If encoding fails, playbackData keeps its previous value even though referrer has
            // already changed.
            try {
                this.playbackData = Logger.encodeVideoId(this.referrer);
            } catch (UnsupportedEncodingException | JSONException ignore) {
            }

            return this;
        }

        /**
         * Switches to encrypted mode. The URL goes into referrer, and token, the builder's videoId
         * and the videoId-bound field are cleared. dataSource, which becomes the result's
         * playbackData, is left as it was.
         */
        public Builder setEncryptedSource(String encryptedUrl) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.referrer = encryptedUrl;
            this.isEncrypted = true;
            this.authToken = null;
            this.videoId = null;
            this.playbackData = null;

            return this;
        }

        /**
         * One string feeds both authToken, which build passes as token, and the builder's videoId,
         * and encryption is turned off. setVideoIdAndToken has the same effect.
         */
        public Builder setTokenAndVideoId(String videoIdAndToken) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.authToken = videoIdAndToken;
            this.videoId = videoIdAndToken;
            this.isEncrypted = false;

            return this;
        }

        public Builder setVideoIdAndToken(String videoIdAndToken) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.videoId = videoIdAndToken;
            this.authToken = videoIdAndToken;
            this.isEncrypted = false;

            return this;
        }

        public Builder setStartQuality(int qualityPreference) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.startQuality = qualityPreference;

            return this;
        }

        public Builder setAllowDownload(boolean allowDownload) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.allowDownload = allowDownload;

            return this;
        }

        public Builder setSubtitleLanguages(String[] subtitleLanguages) {

            if (trackingSession != null) {
                trackingSession.check();
            }

            // A null argument becomes an empty array; any other array is stored as given, not
            // copied.
            this.subtitleLanguages = subtitleLanguages != null ? subtitleLanguages : new String[]{};

            return this;
        }

        public Builder setShowControls(boolean showControls) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.showControls = showControls;

            return this;
        }

        /**
         * The ints are widened to long, and the range is checked only in build; for example,
         * (3000, 1000) makes build throw IllegalArgumentException. This is the only setter that
         * touches autoPlay, and it forces it to true.
         */
        public Builder setClipRange(int start, int end) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.clipStartMs = start;
            this.clipEndMs = end;

            this.autoPlay = true;
            return this;
        }

        public Builder setMaxBitrate(int maxBitrate) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.maxBitrate = maxBitrate;

            return this;
        }

        public Builder setAllowSeek(boolean isEnabled) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.allowSeek = isEnabled;

            return this;
        }

        public Builder setExtras(HashMap extras) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            // A null argument is ignored, so the earlier map is kept.
            if (extras != null) {
                this.extras = extras;
            }

            return this;
        }

        public Builder setAllowRewind(boolean allowRewind) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.allowRewind = allowRewind;

            return this;
        }

        public Builder setPlaybackInfoJson(String playbackInfoJson) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.playbackInfoJson = playbackInfoJson;

            return this;
        }

        public Builder setAllowCasting(boolean allowCasting) {
            if (trackingSession != null) {
                trackingSession.check();
            }

            this.allowCasting = allowCasting;

            return this;
        }

        /**
         * Reverses build's argument mapping (token to authToken, videoId to playbackData,
         * playbackData to dataSource), so build() on the copy gives back the same three values.
         * Unlike the setters, it runs no tracking check.
         */
        private Builder(VdoInitParams initParams) {

            this.authToken = initParams.token;
            this.videoId = initParams.authToken;
            this.playbackData = initParams.videoId;
            this.dataSource = initParams.playbackData;
            this.isEncrypted = initParams.isEncrypted;
            this.referrer = initParams.referrer;
            this.clipStartMs = initParams.clipStartMs;
            this.clipEndMs = initParams.clipEndMs;
            this.autoPlay = initParams.autoPlay;
            this.startQuality = initParams.startQuality;
            this.showControls = initParams.showControls;
            this.allowRewind = initParams.allowRewind;
            this.allowSeek = initParams.allowSeek;
            this.maxBitrate = initParams.maxBitrate;
            // The copy means the new builder, and anything it builds, does not share this array
            // with the source instance.
            this.subtitleLanguages = Arrays.copyOf(initParams.subtitleLanguages, initParams.subtitleLanguages.length);
            this.allowCasting = initParams.allowCasting;
            this.allowDownload = initParams.allowDownload;
            // Shared by reference, so a change made to the map through one object's public extras
            // field shows in the other.
            this.extras = initParams.extras;
            this.playbackInfoJson = initParams.playbackInfoJson;
            this.thumbnail = initParams.thumbnail;
            this.isPreroll = initParams.isPreroll;
            this.title = initParams.title;
            this.description = initParams.description;
            this.posterUrl = initParams.posterUrl;
            this.preview = initParams.preview;

        }

        /**
         * One-way: no setter here sets preview back to false.
         */
        public Builder setPreview() {
            if (trackingSession != null) {
                trackingSession.check();
            }
            preview = true;

            return this;
        }

        public Builder setTitle(String title) {
            if (trackingSession != null) {
                trackingSession.check();
            }
            this.title = title;

            return this;

        }

        /**
         * Runs the tracking check, then the validating constructor, which throws
         * IllegalArgumentException for a bad clip window. Builder state is unchanged by a failed
         * build, so build can be called again after adjusting the values. The extras map and
         * subtitle array are passed by reference to the result.
         */
        public VdoInitParams build() {

            if (trackingSession != null) {
                trackingSession.check();
            }

            VdoInitParams vdoInitParams = new VdoInitParams(authToken,
                    playbackData,
                    this.dataSource,
                    isEncrypted, referrer,
                    clipStartMs, clipEndMs,
                    startQuality, autoPlay,
                    showControls, allowRewind,
                    allowSeek, maxBitrate,
                    subtitleLanguages,
                    allowCasting, allowDownload,
                    preview, playbackInfoJson,
                    extras, thumbnail,
                    isPreroll, title,
                    description, posterUrl);

            return vdoInitParams;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact VdoInitParams class.
        if (o == null || VdoInitParams.class != o.getClass()) return false;

        VdoInitParams initParams = (VdoInitParams) o;

        // Compares every field: Logger.isEqual for reference fields, Arrays.equals for the
        // subtitle array by content, and the map's own equals for extras.
        return isEncrypted == initParams.isEncrypted
                && Logger.isEqual(this.token, initParams.token)
                && Logger.isEqual(authToken, initParams.authToken)
                && Logger.isEqual(videoId, initParams.videoId)
                && Logger.isEqual(playbackData, initParams.playbackData)
                && Logger.isEqual(referrer, initParams.referrer)
                && clipStartMs == initParams.clipStartMs
                && clipEndMs == initParams.clipEndMs
                && autoPlay == initParams.autoPlay
                && startQuality == initParams.startQuality
                && showControls == initParams.showControls
                && allowRewind == initParams.allowRewind
                && allowSeek == initParams.allowSeek
                && maxBitrate == initParams.maxBitrate
                && Arrays.equals(subtitleLanguages, initParams.subtitleLanguages)
                && allowCasting == initParams.allowCasting
                && allowDownload == initParams.allowDownload
                && preview == initParams.preview
                && extras.equals(initParams.extras)
                && Logger.isEqual(playbackInfoJson, initParams.playbackInfoJson)
                && Logger.isEqual(thumbnail, initParams.thumbnail)
                && isPreroll == initParams.isPreroll
                && Logger.isEqual(title, initParams.title)
                && Logger.isEqual(description, initParams.description)
                && Logger.isEqual(posterUrl, initParams.posterUrl);
    }

    @Override
    public int hashCode() {

        // Objects.hash would hash an array by identity, so subtitleLanguages is left out here and
        // added below. thumbnail is never hashed, so instances that differ only in thumbnail
        // collide.
        int result = Objects.hash(this.token,
                authToken,
                videoId,
                playbackData,
                isEncrypted,
                referrer,
                clipStartMs,
                clipEndMs,
                startQuality,
                autoPlay,
                showControls,
                allowRewind,
                allowSeek,
                maxBitrate,
                allowCasting,
                allowDownload,
                preview,
                extras,
                playbackInfoJson,
                isPreroll,
                title,
                description,
                posterUrl);

        // Mixes in the content hash of the array, matching the Arrays.equals test in equals. For
        // example, result 7 and an array hash of 2 give 31 * 7 + 2 = 219.
        result = 31 * result + Arrays.hashCode(subtitleLanguages);
        return result;
    }
}
