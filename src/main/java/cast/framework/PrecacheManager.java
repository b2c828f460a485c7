/*
 * Bundles cast options, a session store and a data source, all given at construction, with a
 * logger tagged PrecacheManager.
 */
package cast.framework;

import com.google.android.gms.cast.framework.CastOptions;

public class PrecacheManager {
    private final CastOptions castOptions;

    private final castutil.DataSource dataSource;
    private final castutil.Logger logger = new castutil.Logger("PrecacheManager");
    private final SessionStore store;

    public PrecacheManager(CastOptions castOptions, SessionStore store, castutil.DataSource dataSource) {
        this.castOptions = castOptions;
        this.store = store;
        this.dataSource = dataSource;
    }
}
