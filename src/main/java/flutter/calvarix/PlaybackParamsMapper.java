/*
 * Turns a VdoInitParams back into the nested map shape that Dart sends as embedInfo: top-level
 * source keys plus an embedInfoOptions sub-map. The platform view uses it to attach the request to
 * its onLoading, onLoaded, onMediaEnded and onError invocations.
 */
package flutter.calvarix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.playback.VdoInitParams;

public abstract class PlaybackParamsMapper {

    public static Map toMap(VdoInitParams params) {
        Map embedInfoMap = new HashMap();

        embedInfoMap.put("mediaId", params.referrer);
        embedInfoMap.put("playbackInfo", params.videoId);
        // authToken is written twice, under otp here and under token further down.
        embedInfoMap.put("otp", params.authToken);
        embedInfoMap.put("offline", params.isEncrypted);

        Map optionsMap = new HashMap();
        optionsMap.put("preferredCaptionsLanguage", params.playbackData);
        // The keys are the ones PlaybackParamsParser reads, so this map feeds back into it.
        optionsMap.put("startTimeMs", params.clipStartMs);
        optionsMap.put("endTimeMs", params.clipEndMs);
        optionsMap.put("resumeTimeMs", params.startQuality);
        optionsMap.put("maxVideoBitrateKbps", params.maxBitrate);
        // The array is copied into an ArrayList because StandardMessageCodec writes Lists but not
        // String arrays.
        optionsMap.put("techOverride", new ArrayList<>(Arrays.asList(params.subtitleLanguages)));
        optionsMap.put("disableAnalytics", params.allowCasting);
        optionsMap.put("autoplay", params.showControls);
        optionsMap.put("forceLowestBitrate", params.allowRewind);
        optionsMap.put("forceHighestSupportedBitrate", params.allowSeek);
        optionsMap.put("allowAutoResume", params.preview);
        optionsMap.put("configMap", params.extras);
        optionsMap.put("customPlayerId", params.playbackInfoJson);

        optionsMap.put("allowAdbDebugging", params.allowDownload);
        embedInfoMap.put("token", params.authToken);
        embedInfoMap.put("mediaUrl", params.description);
        embedInfoMap.put("licenseUrl", params.posterUrl);

        embedInfoMap.put("embedInfoOptions", optionsMap);
        return embedInfoMap;
    }
}
