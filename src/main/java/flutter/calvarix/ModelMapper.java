package flutter.calvarix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.DownloadOptions;
import app.download.DownloadRequestBase;
import app.download.DownloadStatus;
import app.download.TrackSelection;
import app.model.MediaTrack2;
import app.model.PlayerError;
import app.model.TrackKey;

/**
 * Turns the SDK's objects into the plain maps and lists the Dart side receives over the channels,
 * and the Dart side's track selection back into download options.
 */
final class ModelMapper {
    private ModelMapper() {}

    static String toErrorDescription(PlayerError error) {
        // The text is built by the error itself, and the same text is used for both method calls
        // and stream events.
        return error.buildUserMessage();
    }

    /** The media a load or a download is for: id, title, description and duration in ms. */
    static Map<String, Object> toMap(TrackKey media) {
        Map<String, Object> map = new HashMap<>();
        // A null media gives an empty map, so Dart always receives a map.
        if (media != null) {
            map.put("mediaId", media.descriptor);
            map.put("title", media.title);
            map.put("description", media.description);
            map.put("duration", media.duration);
        }
        return map;
    }

    static List<Map<String, Object>> trackList(MediaTrack2[] tracks) {
        List<Map<String, Object>> list = new ArrayList<>();
        // A null array gives an empty list, not null.
        for (MediaTrack2 track : tracks != null ? tracks : new MediaTrack2[0]) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", track.id);
            map.put("type", track.type);
            // The track name is sent under "language". Subtitle selection by language compares
            // against this same field.
            map.put("language", track.name);
            map.put("label", track.label);
            map.put("bitrate", track.bitrate);
            map.put("width", track.width);
            map.put("height", track.height);
            list.add(map);
        }
        return list;
    }

    static Map<String, Object> toStatusMap(DownloadStatus status) {
        Map<String, Object> map = new HashMap<>();
        // The media info is nested as its own map, using the same keys as a load reply.
        map.put("mediaInfo", toMap(status.descriptor));
        map.put("status", status.state);
        map.put("reason", status.reason);
        map.put("totalSizeBytes", status.totalBytes);
        map.put("bytesDownloaded", status.downloadedBytes);
        map.put("downloadPercent", status.percent);
        map.put("lastModified", status.updateTime);
        map.put("poster", status.posterPath);
        return map;
    }

    static Map<String, Object> toDownloadOptionsMap(DownloadRequestBase request) {
        Map<String, Object> map = new HashMap<>();
        map.put("mediaId", request.id);
        map.put("mediaInfo", toMap(request.descriptor));
        map.put("availableTracks", trackList(request.tracks));
        return map;
    }

    /** The tracks picked on the Dart side: {"downloadSelections": {"selectedTracks": [index, ...]}}. */
    static DownloadOptions toDownloadOptions(DownloadRequestBase request, HashMap<String, Object> arguments) {
        // Both map entries must be present. A missing key throws NullPointerException, and any
        // other shape throws ClassCastException.
        Map<?, ?> selections = (Map<?, ?>) arguments.get("downloadSelections");
        List<?> picked = (List<?>) selections.get("selectedTracks");
        int[] indices = new int[picked.size()];
        for (int i = 0; i < indices.length; i++) {
            // Each index must arrive as an Integer. The standard codec sends Dart ints that fit in
            // 32 bits that way, and larger ones as Long, which would fail the cast.
            indices[i] = (Integer) picked.get(i);
        }
        return new DownloadOptions.OptionsBuilder(new TrackSelection(request, indices)).build();
    }
}
