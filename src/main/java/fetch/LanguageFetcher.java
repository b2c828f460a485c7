/*
 * Downloads error-message text for a language key and installs it. fetch records the SpecMeta and
 * starts a DataFetcher GET. On success the listener passes the response body to applyLanguage,
 * which saves and reloads the message catalog and then records the SpecMeta in SpecStore. Retries
 * and failures are ignored.
 */
package fetch;

import android.content.Context;

import dash.SpecStore;

import vdo.player.util.ErrorMessageCatalog;

public final class LanguageFetcher {

    Context context;
    String tag = "LanguageFetcher";
    SpecMeta specMeta;

    public LanguageFetcher(Context context) {
        this.context = context;
    }

    /**
     * Needs fetch to have run first, because specMeta supplies the hash; the response body from
     * the request arrives here as language.
     */
    public void applyLanguage(Context context, String language) {
        ErrorMessageCatalog.getInstance(context).saveMessages(context, language, specMeta.getHash());
        ErrorMessageCatalog.getInstance(context).loadMessages(context, language);
        SpecStore.getInstance(context).saveLanguage(specMeta);
    }

    public void fetch(SpecMeta specMeta) {
        this.specMeta = specMeta;
        String otpInfoUrl = "https://meta.media.example/api/meta/language/" + specMeta.getLanguageKey();
        final DataFetcher dataFetcher = new DataFetcher(context);
        // Listener callbacks arrive on the thread that called fetch.
        dataFetcher.start(otpInfoUrl, DataFetcher.HttpMethod.GET, tag, listener);
    }

    DataFetcher.Listener listener = new DataFetcher.Listener() {
        @Override
        public void onRetry(Object tag, int statusCode, String url) {
            // Ignore
        }

        @Override
        public void onSuccess(Object tag, int statusCode, String body, long requestTimeMs, String url) {
            applyLanguage(context, body);
        }

        @Override
        public void onFailure(Object tag, int statusCode, String message, Throwable error, String url) {
            // Ignore, the current error messages stay in use
        }
    };

}
