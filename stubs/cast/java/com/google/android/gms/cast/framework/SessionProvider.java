// Stand-in for the Google Cast SDK's SessionProvider (play-services-cast-framework is not served by
// the registry): only the type the app's OptionsProvider names; the stand-in offers no extra ones.
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class SessionProvider {
    protected SessionProvider(Context context, String category) {
    }
}
