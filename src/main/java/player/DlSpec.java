package player;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection engine of the meta fetch's first route. No separate network engine ships with
 * the SDK, so the engine hands each connection to the platform URL stack.
 */
public final class DlSpec {
    public static final DlSpec provider = new DlSpec();

    private DlSpec() {}

    /**
     * The context is ignored; the one shared instance serves every caller.
     */
    public DlSpec get(Context context) {
        return this;
    }

    public DlSpec getEngine() {
        return this;
    }

    /**
     * Nothing is connected or sent here; the caller sets up and opens the connection.
     */
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
