/*
 * Registry of inventory providers keyed by provider id. Registering an id already present replaces
 * the old provider and appends the new one. activeProviders returns an unmodifiable list holding
 * only the providers that are available at call time.
 */
package com.dorberio.funny_graveyards.api.grave;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GraveInventoryProviders {
    private static final List<GraveInventoryProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private GraveInventoryProviders() {
    }

    public static void register(GraveInventoryProvider provider) {
        PROVIDERS.removeIf(existing -> existing.providerId().equals(provider.providerId()));
        PROVIDERS.add(provider);
    }

    public static List<GraveInventoryProvider> activeProviders() {
        return PROVIDERS.stream().filter(GraveInventoryProvider::isAvailable).toList();
    }
}
