package cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Supplies cast options and any extra session providers for a given context.
 */
public interface OptionsProvider {
    List getAdditionalSessionProviders(Context context);

    CastOptions getCastOptions(Context context);
}
