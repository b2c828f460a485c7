/*
 * Keeps spec metadata and other small values in one private SharedPreferences file reached through
 * a lazily created singleton. saveLanguage writes a spec as JSON under its language code.
 * getLanguage reads it back only if an errors_message entry for that language is also stored.
 * Writes go through apply.
 */
package dash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fetch.SpecMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecStore {
  private SharedPreferences prefs;
  /**
   * Created on the first getInstance call without locking; later calls reuse it and ignore their
   * context.
   */
  private static SpecStore instance;

  public SpecStore(Context context) {
    prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
  }

  public static SpecStore getInstance(Context context) {
    if (instance == null) {
      instance = new SpecStore(context);
    }
    return instance;
  }

  /**
   * The key is the language code itself. A direction of rtl reads as 1 and anything else as 0; a
   * missing key gives null, as does broken JSON, which is also logged.
   */
  public SpecMeta getLanguage(String language) {
    SpecMeta meta = null;
    String languageString = prefs.getString(language, null);
    if (languageString != null) {
      try {
        JSONObject jsonObject = new JSONObject(languageString);
        String id = jsonObject.optString("id");
        String name = jsonObject.optString("name");
        String lang = jsonObject.optString("language");
        String hash = jsonObject.optString("hash");
        int dir = "rtl".equals(jsonObject.optString("direction")) ? 1 : 0;
        // a spec without a cached errors message is treated as missing
        if (getString("errors_message" + lang) != null) {
          meta = new SpecMeta(id, name, lang, dir, hash);
        }
      } catch (JSONException e) {
        Logger.log(SpecStore.class.getName(), Log.getStackTraceString(e));
      }
    }
    return meta;
  }

  /**
   * Overwrites any earlier entry for the same language; a JSON error leaves nothing written.
   */
  public void saveLanguage(SpecMeta meta) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", meta.getId());
      jsonObject.put("name", meta.getName());
      jsonObject.put("language", meta.getLanguage());
      jsonObject.put("direction", meta.getDirection());
      jsonObject.put("hash", meta.getHash());
      String lang = meta.getLanguage();
      putString2(lang, jsonObject.toString());
    } catch (JSONException e) {
    }
  }

  /**
   * apply updates the in-memory values at once and writes to disk in the background, so a
   * following getString already sees the value.
   */
  public void putString2(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  public void putBoolean2(String key, boolean value) {
    prefs.edit().putBoolean(key, value).apply();
  }

  /**
   * Null when the key is absent.
   */
  public String getString(String key) {
    return prefs.getString(key, null);
  }
}
