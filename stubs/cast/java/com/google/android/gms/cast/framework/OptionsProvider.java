// Stand-in for the Google Cast SDK's OptionsProvider (play-services-cast-framework is not served by
// the registry): the app class named in the manifest meta-data that gives the Cast options.
package com.google.android.gms.cast.framework;

import android.content.Context;
import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
