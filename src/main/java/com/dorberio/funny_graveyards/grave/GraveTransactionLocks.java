/*
 * Process-wide lock per grave: tryAcquire adds the grave id to a concurrent set and returns a
 * Lock, or null when the id is already held. Closing the lock removes the id, and the closed flag
 * makes repeated close calls remove it only once.
 */
package com.dorberio.funny_graveyards.grave;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GraveTransactionLocks {
    private static final Set<UUID> LOCKED = ConcurrentHashMap.newKeySet();

    private GraveTransactionLocks() {
    }

    public static Lock tryAcquire(UUID graveId) {
        return LOCKED.add(graveId) ? new Lock(graveId) : null;
    }

    public static final class Lock implements AutoCloseable {
        private final UUID graveId;
        private boolean closed;

        private Lock(UUID graveId) {
            this.graveId = graveId;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                LOCKED.remove(graveId);
            }
        }
    }
}
