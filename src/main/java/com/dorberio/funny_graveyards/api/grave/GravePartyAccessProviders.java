/*
 * Registry of party access providers keyed by id. A duplicate id replaces the earlier provider and
 * moves to the end. Each activeProviders call filters by availability into a fresh unmodifiable
 * list.
 */
package com.dorberio.funny_graveyards.api.grave;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GravePartyAccessProviders {
    private static final List<GravePartyAccessProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private GravePartyAccessProviders() {
    }

    public static void register(GravePartyAccessProvider provider) {
        PROVIDERS.removeIf(existing -> existing.providerId().equals(provider.providerId()));
        PROVIDERS.add(provider);
    }

    public static List<GravePartyAccessProvider> activeProviders() {
        return PROVIDERS.stream().filter(GravePartyAccessProvider::isAvailable).toList();
    }
}
