package flutter.calvarix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.playback.VdoInitParams;

/**
 * Reverse of PlaybackParamsParser: packs VdoInitParams into the map shape sent to the Dart side in
 * load, error and end callbacks.
 */
public abstract class PlaybackParamsMapper {

    public static Map toMap(VdoInitParams params) {
        Map embedInfoMap = new HashMap();

        embedInfoMap.put("mediaId", params.referrer);
        embedInfoMap.put("playbackInfo", params.videoId);
        embedInfoMap.put("otp", params.authToken);
        embedInfoMap.put("offline", params.isEncrypted);

        Map optionsMap = new HashMap();
        optionsMap.put("preferredCaptionsLanguage", params.playbackData);
        // The clip and resume values are written under position-style names, not the startTimeMs,
        // endTimeMs and resumeTimeMs keys the parser reads, so this map does not feed straight
        // back into the parser.
        optionsMap.put("startPosition", params.clipStartMs);
        optionsMap.put("endPosition", params.clipEndMs);
        optionsMap.put("resumePosition", params.startQuality);
        optionsMap.put("maxVideoBitrateKbps", params.maxBitrate);
        // Copied into an ArrayList so the standard message codec can encode it as a list.
        optionsMap.put("techOverride", new ArrayList<>(Arrays.asList(params.subtitleLanguages)));
        optionsMap.put("disableAnalytics", params.allowCasting);
        optionsMap.put("autoplay", params.showControls);
        optionsMap.put("forceLowestBitrate", params.allowRewind);
        optionsMap.put("forceHighestSupportedBitrate", params.allowSeek);
        optionsMap.put("allowAutoResume", params.preview);
        optionsMap.put("configMap", params.extras);
        optionsMap.put("customPlayerId", params.playbackInfoJson);

        // These keys go into the options map here, while the parser reads them from the top level.
        optionsMap.put("mediaUrl", params.description);
        optionsMap.put("licenseUrl", params.posterUrl);

        embedInfoMap.put("embedInfoOptions", optionsMap);
        return embedInfoMap;
    }
}
