package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The viewer's remembered choices: caption language, playback speed and video bitrate. */
public class Prefs {

    private static final Prefs instance = new Prefs();

    public static Prefs getInstance() {
        return instance;
    }

    /**
     * One private file; every getter and setter reads it fresh through the given context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    }

    public String getCaptionLanguage(Context context) {
        // null when no language has been saved.
        return prefs(context).getString("captionLanguage", null);
    }

    public void setCaptionLanguage(Context context, String language) {
        // apply() writes in the background, and the new value can be read at once in this process.
        prefs(context).edit().putString("captionLanguage", language).apply();
    }

    public float getSpeed(Context context) {
        // 1f, normal speed, when nothing has been saved.
        return prefs(context).getFloat("speed", 1f);
    }

    public void setSpeed(Context context, float speed) {
        prefs(context).edit().putFloat("speed", speed).apply();
    }

    /** 0 when no bitrate is saved. */
    public int getVideoBitrate(Context context) {
        return prefs(context).getInt("videoBitrate", 0);
    }

    public void setVideoBitrate(Context context, int bitrate) {
        prefs(context).edit().putInt("videoBitrate", bitrate).apply();
    }
}
