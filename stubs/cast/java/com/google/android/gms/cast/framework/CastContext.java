// Stand-in for the Google Cast SDK's CastContext (play-services-cast-framework is not served by the
// registry): reads the app's OptionsProvider from the manifest meta-data, offers the selector for
// Cast routes of the receiver app, and follows the media router's route selection to start and end
// Cast sessions in its SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastDevice;

public final class CastContext {
    private static final String OPTIONS_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final MediaRouteSelector selector;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context app) {
        CastOptions options = readOptions(app);
        selector = new MediaRouteSelector.Builder()
            .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/" + options.getReceiverApplicationId())
            .build();
        MediaRouter.getInstance(app).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                // Unlike the Cast SDK, which connects to the receiver first and can report
                // onSessionStartFailed, this stub starts a session at once, with a device built
                // from the route's id and name.
                sessionManager.start(new CastDevice(route.getId(), route.getName()));
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                sessionManager.end();
            }
        });
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext(context.getApplicationContext());
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    private static CastOptions readOptions(Context app) {
        try {
            ApplicationInfo info = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_KEY);
            if (name == null) throw new IllegalStateException("The manifest names no " + OPTIONS_KEY);
            // This stub never calls the provider's getAdditionalSessionProviders.
            OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(app);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read the Cast options", e);
        }
    }
}
