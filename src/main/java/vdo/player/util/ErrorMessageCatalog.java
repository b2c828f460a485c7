package vdo.player.util;

import android.content.Context;

import dash.SpecStore;

import fetch.ErrorDetail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded language catalog of error texts and UI strings. Its body is
 * {"language": code, "languageId": 1 for right to left, "errors": {"code": {"message": text}},
 * "strings": {"KEY": text}}; it is kept in the SDK's preferences under errors_message + code.
 */
public class ErrorMessageCatalog {
    /**
     * Created only by getInstance(Context). getInstance() never creates it and can return null.
     */
    private static ErrorMessageCatalog instance;

    /**
     * 1 means right to left. optInt leaves 0 when the catalog has no languageId.
     */
    public int languageId;
    /**
     * Empty maps until a catalog loads, so lookups never meet a null map.
     */
    private Map<Integer, ErrorDetail> messages = Collections.emptyMap();
    private Map<String, String> strings = Collections.emptyMap();

    /** The catalog in use, or null before any caller has created it. */
    public static synchronized ErrorMessageCatalog getInstance() {
        return instance;
    }

    public static synchronized ErrorMessageCatalog getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorMessageCatalog();
        }
        return instance;
    }

    public Map<Integer, ErrorDetail> getMessages() {
        return messages;
    }

    public String getString(String key, String fallback) {
        String value = strings.get(key);
        return value != null ? value : fallback;
    }

    /** Stores a downloaded catalog under its language, where SpecStore and load look for it. */
    public void saveMessages(Context context, String body, String version) {
        try {
            String language = new JSONObject(body).optString("language");
            // Stored under errors_message plus the body's language, the key load reads. The
            // version argument is not stored.
            SpecStore.getInstance(context).putString2("errors_message" + language, body);
        } catch (JSONException ignored) {
            // a body that is not a catalog is not kept
        }
    }

    /** Makes a catalog body the one in use; a body that is not a catalog leaves the last one. */
    public void loadMessages(Context context, String body) {
        try {
            JSONObject json = new JSONObject(body);
            // Both maps are built in locals and swapped in only after the whole body parses. A key
            // like "abc" or a non-string text then leaves the previous catalog intact.
            Map<Integer, ErrorDetail> errors = new HashMap<>();
            JSONObject errorsJson = json.optJSONObject("errors");
            if (errorsJson != null) {
                for (Iterator<String> codes = errorsJson.keys(); codes.hasNext(); ) {
                    String code = codes.next();
                    // Error codes are integer keys: "404" maps to 404.
                    errors.put(Integer.parseInt(code),
                            new ErrorDetail(errorsJson.getJSONObject(code).optString("message")));
                }
            }
            Map<String, String> texts = new HashMap<>();
            JSONObject stringsJson = json.optJSONObject("strings");
            if (stringsJson != null) {
                for (Iterator<String> keys = stringsJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    texts.put(key, stringsJson.getString(key));
                }
            }
            messages = errors;
            strings = texts;
            languageId = json.optInt("languageId");
        } catch (JSONException | NumberFormatException ignored) {
            // the catalog in use stays
        }
    }

    /** Loads the given body, or with none the catalog stored for the language. */
    public void load(Context context, String body, String language) {
        // A given body is used in place of the stored one. When nothing is stored for the
        // language, the current catalog stays.
        String catalog = body != null ? body
                : SpecStore.getInstance(context).getString("errors_message" + language);
        if (catalog != null) {
            loadMessages(context, catalog);
        }
    }
}
