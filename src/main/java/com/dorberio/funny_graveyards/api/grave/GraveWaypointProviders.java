/*
 * Holds waypoint providers by id. Re-registering an id drops the earlier entry and appends the new
 * one, so list order follows the last registration, which sets the order in which
 * GraveWaypointService tries providers.
 */
package com.dorberio.funny_graveyards.api.grave;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GraveWaypointProviders {
    private static final List<GraveWaypointProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private GraveWaypointProviders() {
    }

    public static void register(GraveWaypointProvider provider) {
        PROVIDERS.removeIf(existing -> existing.providerId().equals(provider.providerId()));
        PROVIDERS.add(provider);
    }

    public static List<GraveWaypointProvider> activeProviders() {
        return PROVIDERS.stream().filter(GraveWaypointProvider::isAvailable).toList();
    }
}
