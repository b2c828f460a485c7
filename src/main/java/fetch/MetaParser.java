/*
 * Wraps one JSON metadata response and turns its sections into values for the player: manifest and
 * alternate host URLs, license details, captions, chapters, posters and a full PlayerOption. The
 * constructor parses the text once into a single JSONObject, and every method reads that object.
 * buildPlayerConfig is the main path: it merges caller overrides into playerConfig.options, reads
 * display flags with fixed defaults, and calls the other parsers to fill the PlayerOption. Missing
 * optional keys fall back to defaults, null or empty results. Missing required keys throw
 * JSONException, in some methods unchecked through @SneakyThrows.
 */
package fetch;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dash.Logger;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Caption;
import app.model.Chapter;
import app.model.Poster;
import app.model.PlayerOption;

public final class MetaParser {
    private static final String TAG = "MetaParser";

    /**
     * Parsed response tree. buildPlayerConfig writes caller overrides into its nested
     * playerConfig.options object, so later calls see those overrides.
     */
    private final JSONObject json;

    @SneakyThrows
    public MetaParser(String response) {
        if (response == null) throw new JSONException("null not allowed");
        json = new JSONObject(response);
    }


    /**
     * Builds the quality labels from qualityTrackLabels, which needs a separator string and a
     * label array. If either is missing, the JSONException is swallowed and the default
     * QualityTrackLabel is returned, the same result as when the key is absent.
     */
    private QualityTrackLabel parseQualityLabels(JSONObject playerConfigOptions){
        if(playerConfigOptions.has("qualityTrackLabels")) {
//            If the qualityLabels are mentioned inside the playerConfig
            try {
                JSONObject qualityLabels = playerConfigOptions.getJSONObject("qualityTrackLabels");
                String separator = (String) qualityLabels.get("separator");
                JSONArray qualityLabelsArray = (JSONArray) qualityLabels.get("label");
                ArrayList<String> labels = new ArrayList<>();
                for (int i=0; i<qualityLabelsArray.length(); i++){
                    labels.add(qualityLabelsArray.getString(i));
                }
                return new QualityTrackLabel(separator, labels);
            } catch (JSONException e) {

            }
        }
        return new QualityTrackLabel();
    }

    private  Boolean isSaveOfflineEnabled(JSONObject playerConfigOptions) {
// default is true
        return playerConfigOptions.optBoolean("enableSaveOffline", true);
    }

    /**
     * Only "dash" yields a path. For that tech, a missing dash object or pathName throws instead
     * of returning null.
     */
    private String getPathName(String tech) throws JSONException {
        if(tech == null) return null;

        if("dash".equals(tech)) {
            JSONObject dashObject = this.json.getJSONObject(tech);
            return dashObject.getString("pathName");
        }

        return null;
    }

    /**
     * Requires dash.licenseServers and its Widevine entry; any missing level throws JSONException.
     */
    public String getWidevineLicenseUrl() throws JSONException {
        JSONObject dashObject = this.json.getJSONObject("dash");
        JSONObject licenseServers = dashObject.getJSONObject("licenseServers");
        return licenseServers.getString("com.widevine.alpha");
    }

    @SneakyThrows
    public String getManifestUrl(String tech) {
        if(tech == null) return "";

        if("dash".equals(tech) || "h6".equals(tech)) {
            boolean containsKey = this.json.has(tech);
            if(containsKey) {
                JSONObject techObject = this.json.getJSONObject(tech);
                return techObject.getString("manifest");
            } else return "";
        }

        return "";
    }


    /**
     * Builds one URL per altHosts entry, each ending in the dash pathName and a slash. For
     * example, hosts ["hostA","hostB"] with pathName "p" give ["hostA/p/","hostB/p/"]. Once
     * altHosts exists, a missing dash section or pathName throws.
     */
    public ArrayList<String> getAltHostUrls() throws JSONException {

        if(!this.json.has("altHosts")) {
            return new ArrayList<>();
        }

        // Read once before the loop, because every host shares the same path.
        String path = getPathName("dash");

        JSONArray altHostArray = this.json.getJSONArray("altHosts");
        ArrayList<String> alternateHostUrls = new ArrayList<>(altHostArray.length());
        for(int i = 0; i < altHostArray.length(); i++) {
            alternateHostUrls.add(altHostArray.getString(i) + "/" + path + "/");
        }
        return alternateHostUrls;
    }


    @SneakyThrows
    public ArrayList<Caption> parseCaptions(ArrayList<Caption> captionsList) {

        if(captionsList == null) return null;

        JSONArray captionsArray = this.json.optJSONArray("captions");
        if(captionsArray == null){
            return null;
        } else {
            for(int i = 0; i < captionsArray.length(); i++) {
                JSONObject captionJson = captionsArray.getJSONObject(i);
                boolean isDefault = captionJson.optBoolean("isDefault", false);
                String captionName;
                // captionName is optional: when it is absent, the error is logged and the caption
                // keeps a null name.
                try {
                    captionName = captionJson.getString("captionName");
                } catch (JSONException jsonException) {
                    Logger.error(TAG, Log.getStackTraceString(jsonException));
                    captionName = null;
                }
                // url, lang and label are required. If one is missing, the loop stops with an
                // exception, and the captions added before it stay in the caller's list.
                Caption caption = new Caption(
                        captionJson.getString("url"),
                        captionJson.getString("lang"),
                        captionJson.getString("label"),
                        isDefault,
                        captionName
                );
                captionsList.add(caption);
            }
            return captionsList;
        }
    }

    /**
     * A null list gives a new empty list. When collapseInSettings is missing or empty, the list is
     * returned unchanged, and "feedback" and "aboutPlayer" are not added either. For example,
     * ["speed"] with enableReportBug true and no branding key yields
     * ["speed","feedback","aboutPlayer"].
     */
    public ArrayList<String> appendCollapsedSettings(ArrayList<String> settingsArray, JSONObject playerConfigOptions) throws JSONException {
        if(settingsArray == null) return new ArrayList<>();
//        First check playerConfigOptions
        JSONArray collapsedSettings = playerConfigOptions.optJSONArray("collapseInSettings");
        if(collapsedSettings == null || collapsedSettings.length() == 0) return settingsArray;
        for(int i=0; i< collapsedSettings.length(); i++) {
            settingsArray.add(collapsedSettings.getString(i));
        }
        if(playerConfigOptions.optBoolean("enableReportBug", false)) {
            // default value is false
            settingsArray.add("feedback");
        }
        // This branding flag is read from the top-level response, not from playerConfig.options,
        // and it defaults to true.
        if(this.json.optBoolean("ralroniaBranding", true)) {
            settingsArray.add("aboutPlayer");
        }
        return settingsArray;
    }

    /**
     * Uses an empty preview URL and no extra poster, so the preview URL comes from the response.
     */
    public PlayerOption createPlayerConfig(String mediaId, HashMap playerOptionsExtend) {
        return buildPlayerConfig(mediaId, playerOptionsExtend, "", null);
    }

    public PlayerOption createPlayerConfigWithMeta(String mediaId, HashMap playerOptionsExtend, String scrubbingPreviewUrl) {
        return buildPlayerConfig(mediaId, playerOptionsExtend, scrubbingPreviewUrl, null);
    }

    @SneakyThrows
    public PlayerOption buildPlayerConfig(String mediaId, HashMap playerOptionsExtend, String scrubbingPreviewUrl, Poster poster) {
        JSONObject playerConfigJson = this.json.optJSONObject("playerConfig");
        if(playerConfigJson == null) playerConfigJson = new JSONObject();

        JSONObject playerConfigOptionsJson = playerConfigJson.optJSONObject("options");
        if(playerConfigOptionsJson == null) playerConfigOptionsJson = new JSONObject();

        // Caller overrides replace keys of the same name in options before any flag is read. Keys
        // must be Strings because of the cast below.
        if(playerOptionsExtend != null) {
            for (Object o : playerOptionsExtend.entrySet()) {
                Map.Entry pair = (Map.Entry) o;
                playerConfigOptionsJson.put((String) pair.getKey(), pair.getValue());
            }
        }

        JSONArray playbackSpeedOpts = playerConfigOptionsJson.optJSONArray("playbackSpeedOptions");
        if(playbackSpeedOpts == null) playbackSpeedOpts = new JSONArray();
        ArrayList<Double> playbackSpeedOptions = new ArrayList<>();
        // Each entry is converted through its text form, so both 1.5 and "1.5" become 1.5. A
        // non-numeric entry throws NumberFormatException.
        for(int i=0; i<playbackSpeedOpts.length(); i++) {
            Double x = Double.parseDouble(playbackSpeedOpts.get(i).toString());
            playbackSpeedOptions.add(x);
        }

        // audioOnly is required; if it is absent, getBoolean throws and no config is built.
        boolean audioOnly = this.json.getBoolean("audioOnly");

        PlayerConfig playerConfig = new PlayerConfig(
                    playerConfigOptionsJson.optString("id", ""),
                    playerConfigOptionsJson.optString("theme",""),
                new PlayerOptions(
                    playerConfigOptionsJson.optString("primaryColor", "#FF4081"),
                    playerConfigOptionsJson.optBoolean("showTimeText", true),
                    playerConfigOptionsJson.optBoolean("showPlayPauseBtn", true),
                    playerConfigOptionsJson.optBoolean("showProgressBar", true),
                    playerConfigOptionsJson.optBoolean("showSpeedControl", true),
                    playerConfigOptionsJson.optBoolean("showQualityControl", true),
                    playerConfigOptionsJson.optBoolean("showCaptionsControl", true),
                    playerConfigOptionsJson.optBoolean("enableCaptionSearch", true),
                    playerConfigOptionsJson.optBoolean("showFullScreen", true),
                    playerConfigOptionsJson.optBoolean("showVolume", true),
                    playerConfigOptionsJson.optBoolean("showForward", true),
                    playerConfigOptionsJson.optBoolean("showBackward", true),
                    playerConfigOptionsJson.optBoolean("hideControlsOnPause", false),
                    playerConfigOptionsJson.optBoolean("enableLockControls", true),
                    playerConfigOptionsJson.optBoolean("enableDoubleTapSkip", true),
                    playerConfigOptionsJson.optBoolean("enableAutoResumeLocal", true),
                    playerConfigOptionsJson.optBoolean("confirmBeforeAutoResume", true),
                    isSaveOfflineEnabled(playerConfigOptionsJson),
                    playerConfigOptionsJson.optInt("skipDuration", 10)*1000,
                    playerConfigOptionsJson.optBoolean("showReplayAtEnd", true),
                    playerConfigOptionsJson.optBoolean("showScrubbingPreview", false),
                    playerConfigOptionsJson.optBoolean("showChapters", true),
                    playerConfigOptionsJson.optBoolean("enablePiP", false),
                    playerConfigOptionsJson.optBoolean("enableChromecast", false),
                    false,
                    playerConfigOptionsJson.optBoolean("conserveSpeedAcrossSession", false),
                    playerConfigOptionsJson.optBoolean("conserveSelectedCaptionLanguage", false),
                    appendCollapsedSettings(new ArrayList<String>(), playerConfigOptionsJson),
                        playbackSpeedOptions,
                    parseQualityLabels(playerConfigOptionsJson)
                )
            );

//        Adding multiple posters passed
        ArrayList<Poster> posters = this.getPosters();

        // getPosters returns null when the response has no posters, so a new list is created to
        // hold the single extra poster.
        if(poster != null){
            if(posters != null) {
                posters.add(poster);
            } else {
                posters = new ArrayList<>();
                posters.add(poster);
            }
        }

        // Chapters and captions are parsed into fresh lists. Chapters are never null here, but
        // captions are null when the response has no "captions" array.
        return new PlayerOption(
            mediaId,
            getTitle(),
            getDuration(),
            getAspectRatio(),
            audioOnly,
            parseChapters(new ArrayList<>()),
            parseCaptions(new ArrayList<>()),
            posters,
            playerConfig,
            getScrubbingPreviewUrl(scrubbingPreviewUrl)
        );
    };


    /**
     * optDouble without a default gives NaN when aspectRatio is absent or not numeric.
     */
    public Double getAspectRatio() {
        return this.json.optDouble("aspectRatio");
    }

    /**
     * Decodes dash.mediaString from Base64 into UTF-8 text. A decoding failure returns null, but a
     * missing mediaString throws JSONException.
     */
    public String decodeMediaString(String tech) throws JSONException {
        if(tech == null) return null;

        if("dash".equals(tech) && this.json.has(tech)) {
            JSONObject dashObject = this.json.getJSONObject(tech);
            String mediaString = dashObject.getString("mediaString");
            try {
                return new String(Base64.decode(mediaString, Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    };

    /**
     * Appends to the caller's list. A null list returns null; without "chapters" the list comes
     * back unchanged.
     */
    public ArrayList<Chapter> parseChapters(ArrayList<Chapter> chaptersList) throws JSONException {

        if(chaptersList == null) return null;

        JSONArray chapters = this.json.optJSONArray("chapters");

        if(chapters != null) {

            for (int i = 0; i < chapters.length(); i++) {
                JSONObject obj = chapters.getJSONObject(i);
                String title;
                try {
                    // A missing title becomes "" after logging, and startTime below is handled the
                    // same way, so a chapter is still added.
                    title = obj.getString("title");
                } catch (JSONException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                    title = "";
                }

                String startTime;
                try {
                    startTime = obj.getString("startTime");
                } catch (Exception e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                    startTime = "";
                }

                Chapter chapter = new Chapter(title, startTime);
                chaptersList.add(chapter);
            }
        }
        return chaptersList;

    }


public String getDescription() {
    return this.json.optString("description");
}

    /**
     * Returns 0 when desiredBitrate is absent or not numeric.
     */
    public int getDesiredBitrate() {
        return this.json.optInt("desiredBitrate");
    }

    /**
     * A non-empty argument overrides the response value. null or "" falls back to
     * scrubbingPreviewUrl, or to "" if that is absent.
     */
    public String getScrubbingPreviewUrl(String scrubbingPreviewUrl) {
        if(scrubbingPreviewUrl != null && !scrubbingPreviewUrl.isEmpty()){
            return scrubbingPreviewUrl;
        }
        return this.json.optString("scrubbingPreviewUrl", "");
    }

    public long getDuration() {
        // Converts seconds to milliseconds in long arithmetic. For example, 95 becomes 95000L, and
        // an absent duration gives 0.
        return this.json.optInt("duration") * 1000L;
    }


    /**
     * Only the dash section is consulted. A missing dash object is caught and treated as false.
     */
    public boolean isTokenInUrl(String tech) {
        if(tech == null) return false;
        try {
            if("dash".equals(tech)) {
                JSONObject techObject = this.json.getJSONObject(tech);
                return techObject.optBoolean("tokenInUrl", false);
            }
        } catch(Exception ex) {
            // do nothing
        }
        return false;
    }


    /**
     * Collects dash.errorCodesAL3 as integers. On any failure it logs and returns what it has so
     * far, so [1,"x",3] yields [1].
     */
    public ArrayList<Integer> getErrorCodes() {
        ArrayList<Integer> errorCodeList = new ArrayList<>();
        try {
            JSONObject dash = this.json.getJSONObject("dash");
            JSONArray errorCodes = dash.getJSONArray("errorCodesAL3");
            for(int i = 0; i < errorCodes.length(); i++) {
                errorCodeList.add(errorCodes.getInt(i));
            }
        } catch(Exception ex) {
            Logger.error(TAG, Log.getStackTraceString(ex));
        }
        return errorCodeList;
    }

    /**
     * Returns the array as JSON text, such as ["a","b"], or null when the key is absent. A missing
     * dash section throws.
     */
    public String getFallbackLicenseServers() throws JSONException {
        JSONObject dash = this.json.getJSONObject("dash");
        if(dash.has("fallbackLicenseServers")) {
            JSONArray fallbackLicenseServers = dash.getJSONArray("fallbackLicenseServers");
            return fallbackLicenseServers.toString();
        }
        return null;
    }

    /**
     * Distinguishes absence (null) from a present value, which optString turns into text.
     */
    public String getIntegrityCloudId() {
        if(this.json.has("integrityCloudId") == true) {
            return this.json.optString("integrityCloudId");
        }
        return null;
    }

    /**
     * Returns a default SpecMeta when language is absent or not an object. Otherwise a direction
     * of "rtl" maps to 1 and any other or missing direction maps to 0, and missing fields become
     * "".
     */
    public SpecMeta  getLanguage() {
        SpecMeta lang = new SpecMeta();
        if(this.json.has("language")) {
            try {
                JSONObject jsonLang = this.json.getJSONObject("language");
                String id = jsonLang.optString("id");
                String name = jsonLang.optString("name");
                String code = jsonLang.optString("language");
                String hash = jsonLang.optString("hash");
                String direction = jsonLang.optString("direction");
                lang = new SpecMeta(id, name, code, "rtl".equals(direction) ? 1 : 0, hash);
            } catch(JSONException ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
            }
        }
        return lang;
    }


/**
 * Returns null without posters. Every entry must be an object with a url, or the method throws.
 */
public String[] getPosterUrls() throws JSONException {
    JSONArray posters = this.json.optJSONArray("posters");
    if(posters == null) return null;

    String[] posterUrls = new String[posters.length()];
    for(int i = 0; i < posters.length(); i++) {
        JSONObject poster = posters.getJSONObject(i);
        posterUrls[i] = poster.getString("url");
    }
    return posterUrls;
}


/**
 * Each entry needs both url and an integer height, and the list keeps the response order.
 */
public ArrayList<Poster> getPosters() throws JSONException{
        JSONArray postersJSON = this.json.optJSONArray("posters");
        if(postersJSON == null) return null;

        ArrayList<Poster> posters = new ArrayList<Poster>();
        for(int i = 0; i < postersJSON.length(); i++) {
            posters.add(
                new Poster(
                    postersJSON.getJSONObject(i).getString("url"),
                    postersJSON.getJSONObject(i).getInt("height")
                )
            );
        }
        return posters;
    }

    /**
     * "tech" is required and must be an array of strings, otherwise the exception escapes
     * unchecked. The order is preserved.
     */
    @SneakyThrows
    public String[] getTechs() {
        JSONArray techs;
        techs = this.json.getJSONArray("tech");
        String[] techStrings = new String[techs.length()];
        for (int i = 0; i < techs.length(); i++) {
            techStrings[i] = techs.getString(i);
        }
        return techStrings;
    }

    public String getTitle() {
        return this.json.optString("title");
}

}
