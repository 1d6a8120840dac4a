// Stand-in for androidx.mediarouter's MediaRouter (androidx.mediarouter is not served by the
// registry). Besides the default route of this device, its routes are Cast devices read from the
// system property brivovex.cast.routes ("id=Name,id2=Name2") each time a callback asks for an
// active scan; new routes are announced through onRouteAdded, vanished ones through onRouteRemoved.
// Selecting a route tells the callbacks (the Cast stand-in starts its session from there).
package androidx.mediarouter.media;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int UNSELECT_REASON_ROUTE_CHANGED = 3;

    /** Control category the stand-in Cast routes offer; a selector asking for it (any app id) matches. */
    static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selected;
    private final List<Registration> callbacks = new ArrayList<>();

    private static final class Registration {
        final MediaRouteSelector selector;
        final Callback callback;

        Registration(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", true);
        routes.add(defaultRoute);
        selected = defaultRoute;
    }

    /**
     * The context is ignored and any thread is accepted, while androidx MediaRouter.getInstance
     * throws when it is not called on the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * Routes come only from the system property, read when a callback is added with the
     * active-scan flag, and the callbacks run before this returns. androidx MediaRouter finds
     * routes through its route providers instead.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        removeCallback(callback);
        callbacks.add(new Registration(selector, callback));
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) scan();
    }

    public void removeCallback(Callback callback) {
        callbacks.removeIf(r -> r.callback == callback);
    }

    public void selectRoute(RouteInfo route) {
        if (route == selected) return;
        RouteInfo old = selected;
        selected = route;
        for (Registration r : new ArrayList<>(callbacks)) {
            if (old.matchesSelector(r.selector)) {
                r.callback.onRouteUnselected(this, old, UNSELECT_REASON_ROUTE_CHANGED);
            }
            if (route.matchesSelector(r.selector)) {
                r.callback.onRouteSelected(this, route, UNSELECT_REASON_ROUTE_CHANGED);
            }
        }
    }

    /** Brings the routes in line with brivovex.cast.routes and tells the callbacks. */
    private void scan() {
        Map<String, String> wanted = new LinkedHashMap<>();
        String setting = System.getProperty("brivovex.cast.routes", "");
        for (String part : setting.split(",")) {
            int eq = part.indexOf('=');
            String id = (eq < 0 ? part : part.substring(0, eq)).trim();
            if (!id.isEmpty()) wanted.put(id, eq < 0 ? id : part.substring(eq + 1).trim());
        }
        for (RouteInfo route : getRoutes()) {
            if (route.isDefault()) continue;
            String name = wanted.remove(route.getId());
            if (name == null) {
                if (route == selected) selectRoute(defaultRoute);
                routes.remove(route);
                dispatch(route, 'r');
            } else if (!name.equals(route.getName())) {
                route.name = name;
                dispatch(route, 'c');
            }
        }
        for (Map.Entry<String, String> e : wanted.entrySet()) {
            RouteInfo route = new RouteInfo(e.getKey(), e.getValue(), false);
            routes.add(route);
            dispatch(route, 'a');
        }
    }

    private void dispatch(RouteInfo route, char what) {
        for (Registration r : new ArrayList<>(callbacks)) {
            if (!route.matchesSelector(r.selector)) continue;
            if (what == 'a') r.callback.onRouteAdded(this, route);
            else if (what == 'r') r.callback.onRouteRemoved(this, route);
            else r.callback.onRouteChanged(this, route);
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route, int reason) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private String name;
        private final boolean isDefault;

        RouteInfo(String id, String name, boolean isDefault) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return isDefault;
        }

        /** Cast routes match a selector that asks for the Cast category; the default route none. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            // The default route matches no selector here. In androidx it matches a selector whose
            // categories its own control filters cover.
            if (isDefault) return false;
            for (String c : selector.getControlCategories()) {
                if (c.equals(CAST_CATEGORY) || c.startsWith(CAST_CATEGORY + "/")) return true;
            }
            return false;
        }
    }
}
