/*
 * Reads the embedInfo map sent from Dart and builds a VdoInitParams from it. build first picks the
 * source from the top-level keys, then applies each option found in the embedInfoOptions sub-map.
 * Options that are absent or null leave the builder's defaults in place. The map is held as given
 * and read only when build runs.
 */
package flutter.calvarix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.playback.VdoInitParams;

public final class PlaybackParamsParser {

    private final Map params;

    public PlaybackParamsParser(Map params) {

        this.params = params;
    }

    public VdoInitParams build() {
        VdoInitParams.Builder paramsBuilder = new VdoInitParams.Builder();

        // offline is unboxed directly, so it must be present as a Boolean. True uses mediaId
        // alone. Otherwise a non-null otp is paired with playbackInfo, and failing that, token is
        // paired with mediaId.
        if ((Boolean) params.get("offline")) {
            paramsBuilder.setEncryptedSource((String) params.get("mediaId"));
        } else {
            if (params.containsKey("otp") && params.get("otp") != null) {
                paramsBuilder.setVideoIdAndToken((String) params.get("otp"));
                paramsBuilder.setDataSource((String) params.get("playbackInfo"));
            } else {
                paramsBuilder.setTokenAndVideoId((String) params.get("token"));
                paramsBuilder.setDecryptedData((String) params.get("mediaId"));
            }
        }

        // When both URLs are non-null they go to setPlaybackInfo together. When only mediaUrl is
        // set it goes to setAuthToken. Without mediaUrl, neither call is made.
        if (params.containsKey("mediaUrl") && params.containsKey("licenseUrl")
                && params.get("mediaUrl") != null && params.get("licenseUrl") != null) {
            paramsBuilder.setPlaybackInfo((String) params.get("mediaUrl"),
                    (String) params.get("licenseUrl"));
        } else if (params.containsKey("mediaUrl") && params.get("mediaUrl") != null) {
            paramsBuilder.setAuthToken((String) params.get("mediaUrl"));
        }

        Map options = (Map) params.get("embedInfoOptions");
        if (options != null) {
            if (options.get("preferredCaptionsLanguage") != null) {
                paramsBuilder.setPlaybackData((String) options.get("preferredCaptionsLanguage"));
            }
            // Either bound is enough to set a clip. A missing start becomes 0 and a missing end
            // becomes Integer.MAX_VALUE, so endTimeMs 30000 alone gives the range 0 to 30000.
            if (options.get("startTimeMs") != null || options.get("endTimeMs") != null) {
                paramsBuilder.setClipRange(
                        (options.get("startTimeMs") != null ? (int) options.get("startTimeMs") : 0),
                        (options.get("endTimeMs") != null ? (int) options.get("endTimeMs") : Integer.MAX_VALUE));
            }
            if (options.get("resumeTimeMs") != null) {
                paramsBuilder.setStartQuality((int) options.get("resumeTimeMs"));
            }
            if (options.get("maxVideoBitrateKbps") != null) {
                paramsBuilder.setMaxBitrate((Integer) options.get("maxVideoBitrateKbps"));
            }
            // A boolean option that is present is passed through with either value, so an explicit
            // false overrides the builder's default.
            if (options.get("disableAnalytics") != null) {
                paramsBuilder.setAllowCasting((boolean) options.get("disableAnalytics"));
            }
            if (options.get("allowAdbDebugging") != null) {
                paramsBuilder.setAllowDownload((boolean) options.get("allowAdbDebugging"));
            }

            if (options.get("autoplay") != null) {
                paramsBuilder.setShowControls((boolean) options.get("autoplay"));
            }
            if (options.get("forceLowestBitrate") != null) {
                paramsBuilder.setAllowRewind((boolean) options.get("forceLowestBitrate"));
            }
            if (options.get("forceHighestSupportedBitrate") != null) {
                paramsBuilder.setAllowSeek((boolean) options.get("forceHighestSupportedBitrate"));
            }
            if (options.get("techOverride") != null) {
                // StandardMessageCodec decodes Dart lists as ArrayList and maps as HashMap, and
                // this cast and the configMap cast below rely on that.
                paramsBuilder.setSubtitleLanguages(((ArrayList<String>) options.get("techOverride")).toArray(new String[0]));
            }
            if (options.get("configMap") != null) {
                paramsBuilder.setExtras(((HashMap) options.get("configMap")));
            }
            if (options.get("customPlayerId") != null) {
                paramsBuilder.setPlaybackInfoJson(((String) options.get("customPlayerId")));
            }
            // Unlike the other boolean options, false here does nothing; only true calls
            // setPreview.
            if (options.get("allowAutoResume") != null && (Boolean) options.get("allowAutoResume")) {
                paramsBuilder.setPreview();
            }
        }
        return paramsBuilder.build();
    }
}
