/*
 * Lifecycle states of a stored grave record, from pending to removed.
 */
package com.dorberio.funny_graveyards.grave;

public enum GraveStatus {
    PENDING_PLACEMENT,
    PENDING_CAPTURE,
    ACTIVE,
    REMOTE_RECOVERABLE,
    CLAIMING,
    CLAIMED,
    ORPHANED,
    REMOVED
}
