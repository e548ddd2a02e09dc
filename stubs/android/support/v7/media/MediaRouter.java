// Stand-in for the support library's media router, which no registry here serves: its routes, their
// selection and its callbacks, all on the caller's thread. addRoute, removeRoute and RouteInfo's public
// constructor are the network side, what Play services' cast provider does on a phone.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static final Map<Context, MediaRouter> sRouters = new WeakHashMap<>();

    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final List<Callback> mCallbacks = new ArrayList<>();
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
        mSelectedRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, new Bundle(), Collections.<String>emptyList());
        addRoute(mSelectedRoute);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        return sRouters.computeIfAbsent(context, c -> new MediaRouter());
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public RouteInfo getDefaultRoute() {
        return mRoutes.get(0);
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * Accepts null without complaint, unlike the support library, which throws
     * IllegalArgumentException for a null route.
     */
    public void selectRoute(RouteInfo route) {
        if (route != mSelectedRoute) {
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onRouteUnselected(this, mSelectedRoute);
            }
            mSelectedRoute = route;
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onRouteSelected(this, route);
            }
        }
    }

    /**
     * Unlike the support library, this ignores the selector and flags, so every callback hears of
     * every route rather than only matching ones, and adding a callback again does not update
     * them.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void addRoute(RouteInfo route) {
        route.mRouter = this;
        mRoutes.add(route);
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onRouteAdded(this, route);
        }
    }

    public void removeRoute(RouteInfo route) {
        mRoutes.remove(route);
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onRouteRemoved(this, route);
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;
        private final List<String> mControlCategories;
        private MediaRouter mRouter;

        public RouteInfo(String id, String name, String description, Bundle extras, List<String> controlCategories) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras;
            mControlCategories = controlCategories;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return mRouter != null && mRouter.getDefaultRoute() == this;
        }

        public boolean isSelected() {
            return mRouter != null && mRouter.mSelectedRoute == this;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return !Collections.disjoint(mControlCategories, selector.mControlCategories);
        }
    }
}
