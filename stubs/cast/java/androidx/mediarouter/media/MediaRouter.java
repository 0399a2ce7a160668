/* Stand-in for androidx.mediarouter, which no registry serves: see stubs/README.md. */
package androidx.mediarouter.media;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The phone's own route plus one route for each Cast device that the system property
 * {@value #DEVICES_PROPERTY} names, as "Name@address[:port]" entries separated by commas
 * (port 8009 when none is given). Selecting a Cast route starts a Cast session.
 */
public final class MediaRouter {
    public static final String DEVICES_PROPERTY = "cast.devices";
    private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final RouteInfo DEFAULT = new RouteInfo("DEFAULT_ROUTE", "Phone", null);
    private static final MediaRouter INSTANCE = new MediaRouter();

    private volatile RouteInfo selected = DEFAULT;
    private volatile Consumer<CastDevice> castSelection;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        return INSTANCE;
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        routes.add(DEFAULT);
        String setting = System.getProperty(DEVICES_PROPERTY, "");
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            int at = entry.lastIndexOf('@');
            if (at <= 0) continue;
            String name = entry.substring(0, at).trim();
            String address = entry.substring(at + 1).trim();
            int port = 8009;
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            try {
                CastDevice device = new CastDevice(name, InetAddress.getByName(address), port);
                routes.add(new RouteInfo("cast-" + address + ":" + port, name, device));
            } catch (java.net.UnknownHostException ignored) {
                // An entry that names no address lists no device.
            }
        }
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        selected = route;
        Consumer<CastDevice> listener = castSelection;
        if (route.device != null && listener != null) listener.accept(route.device);
    }

    /** Goes back to the phone's route without starting anything. */
    public static void selectDefault() {
        INSTANCE.selected = DEFAULT;
    }

    /** The Cast framework's hook: told of each Cast device the user selects. */
    public void setCastSelection(Consumer<CastDevice> listener) {
        castSelection = listener;
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        final CastDevice device;

        RouteInfo(String id, String name, CastDevice device) {
            this.id = id;
            this.name = name;
            this.device = device;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (device == null || selector == null) return false;
            for (String category : selector.getControlCategories()) {
                if (category.startsWith(CAST_CATEGORY)) return true;
            }
            return false;
        }
    }
}
