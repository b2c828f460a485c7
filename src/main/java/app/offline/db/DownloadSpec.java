/*
 * Immutable value record for one media download: identity and title, artwork and source locations,
 * DRM license details, the chosen track indices and where the files go. Fields are public and
 * final and are set only by the constructor. equals and hashCode compare every field except
 * subtitles, so two specs that differ only in subtitles are equal and hash alike.
 */
package app.offline.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import app.model.TrackKey;

public final class DownloadSpec {
    public final String videoId;
    public final String title;
    public final String thumbnailUrl;
    public final String posterUrl;
    public final String localPath;
    /**
     * Raw list of subtitle entries; it takes no part in equals or hashCode.
     */
    public final ArrayList subtitles;
    public final String licenseUrl;
    public final String mimeType;
    public final String drmScheme;
    public final String audioLanguage;
    public final String sourceUrl;
    public final String offlineToken;
    public final TrackKey drmInitData;

    /**
     * Indices of the selected tracks; equality compares their contents, not the array identity.
     */
    public final int[] trackIndices;
    public final String downloadPath;

    /**
     * Stores each argument as given, with no checks or copies; videoId and title must be non-null
     * for equals and hashCode to work.
     */
    public DownloadSpec(String videoId, String title, String thumbnailUrl, String posterUrl,
                        String localPath, ArrayList subtitles, String licenseUrl,
                        String mimeType, String drmScheme, String audioLanguage, String sourceUrl,
                        String offlineToken, TrackKey drmInitData, int[] trackIndices, String downloadPath) {
        this.videoId = videoId;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.posterUrl = posterUrl;
        this.localPath = localPath;
        this.subtitles = subtitles;
        this.licenseUrl = licenseUrl;
        this.mimeType = mimeType;
        this.drmScheme = drmScheme;
        this.audioLanguage = audioLanguage;
        this.sourceUrl = sourceUrl;
        this.offlineToken = offlineToken;
        this.drmInitData = drmInitData;
        this.trackIndices = trackIndices;
        this.downloadPath = downloadPath;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadSpec that = (DownloadSpec) o;

        // videoId and title are dereferenced directly and throw NullPointerException when null on
        // this side; the remaining fields go through the null-safe Objects.equals.
        if (!videoId.equals(that.videoId)) return false;
        if (!title.equals(that.title)) return false;
        if (!Objects.equals(thumbnailUrl, that.thumbnailUrl)) {
            return false;
        }
        if (!Objects.equals(posterUrl, that.posterUrl)) {
            return false;
        }
        if (!Objects.equals(localPath, that.localPath)) {
            return false;
        }
        if (!Objects.equals(downloadPath, that.downloadPath)) {
            return false;
        }
        if (!Objects.equals(licenseUrl, that.licenseUrl)) {
            return false;
        }
        if (!Objects.equals(mimeType, that.mimeType)) {
            return false;
        }
        if (!Objects.equals(drmScheme, that.drmScheme)) {
            return false;
        }
        if (!Objects.equals(audioLanguage, that.audioLanguage)) {
            return false;
        }
        if (!Objects.equals(sourceUrl, that.sourceUrl)) {
            return false;
        }
        if (!Objects.equals(offlineToken, that.offlineToken)) {
            return false;
        }
        if (!Objects.equals(drmInitData, that.drmInitData)) {
            return false;
        }
        // Arrays.equals matches element by element, so {1, 2} equals a separate {1, 2}, and two
        // null arrays are equal.
        return Arrays.equals(trackIndices, that.trackIndices);
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals using the multiplier 31, wrapping on int overflow; for
        // example, videoId hash 1 and title hash 2 give 31 * 1 + 2 = 33 after the second step. A
        // null field contributes 0.
        int result = videoId.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0);
        result = 31 * result + (posterUrl != null ? posterUrl.hashCode() : 0);
        result = 31 * result + (localPath != null ? localPath.hashCode() : 0);
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (drmScheme != null ? drmScheme.hashCode() : 0);
        result = 31 * result + (audioLanguage != null ? audioLanguage.hashCode() : 0);
        result = 31 * result + (sourceUrl != null ? sourceUrl.hashCode() : 0);
        result = 31 * result + (offlineToken != null ? offlineToken.hashCode() : 0);
        result = 31 * result + (drmInitData != null ? drmInitData.hashCode() : 0);
        result = 31 * result + (downloadPath != null ? downloadPath.hashCode() : 0);
        // Arrays.hashCode hashes contents, which keeps it consistent with the Arrays.equals check,
        // and returns 0 for null.
        result = 31 * result + Arrays.hashCode(trackIndices);
        return result;
    }
}
