package com.dorberio.funny_graveyards.api.grave;

import com.dorberio.funny_graveyards.grave.GraveKeyComponent;

/**
 * Provider for creating a waypoint for a grave key in an external map.
 */
public interface GraveWaypointProvider {
    /**
     * A plain string here, compared with equals during registration.
     */
    String providerId();

    boolean isAvailable();

    /**
     * Return false to let the next provider try. If none succeeds, the coordinates are copied to
     * the clipboard.
     */
    boolean createWaypoint(GraveKeyComponent key);
}
