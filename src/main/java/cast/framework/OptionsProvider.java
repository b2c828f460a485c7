/*
 * Supplies the CastOptions for a given Context, along with a raw list of additional session
 * providers.
 */
package cast.framework;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;

import java.util.List;

public interface OptionsProvider {
    List getAdditionalSessionProviders(Context context);

    CastOptions getCastOptions(Context context);
}
