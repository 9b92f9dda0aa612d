package com.dorberio.funny_graveyards.grave;

/**
 * Политика доступа к могиле, выбранная владельцем.
 */
public enum GraveAccessPolicy {
    PUBLIC,
    OWNER_ONLY,
    PARTY,
    WHITELIST,
    /**
     * The resolver opens graves by timeout from privateUntilMillis, whatever policy is set.
     */
    PUBLIC_AFTER_TIMEOUT
}
