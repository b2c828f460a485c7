package app.playback.session;

public abstract class SessionUrls {

    static String getApiBaseUrl() {
        return "https://analytics.example/api/v2/";
    }

    /**
     * Same base as getApiBaseUrl with update/ appended, so keep both in step.
     */
    static String getUpdateUrl() {
        return "https://analytics.example/api/v2/update/";
    }
}
