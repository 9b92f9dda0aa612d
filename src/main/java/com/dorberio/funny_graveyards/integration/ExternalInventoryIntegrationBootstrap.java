/*
 * Registers the Curios grave inventory provider only when the curios mod is loaded. It reaches the
 * provider by reflection, so this class names no Curios type, and a failed lookup, call or class
 * link is logged instead of thrown.
 */
package com.dorberio.funny_graveyards.integration;

import com.dorberio.funny_graveyards.Funny_graveyards;

import net.neoforged.fml.ModList;

/** Optional integration bootstrap used only when the external mod is present. */
public final class ExternalInventoryIntegrationBootstrap {
    private ExternalInventoryIntegrationBootstrap() {}

    public static void bootstrap() {
        // Returning here before Class.forName means the provider class, which refers to Curios
        // types, is never loaded without the mod.
        if (!ModList.get().isLoaded("curios")) return;
        try {
            Class.forName("com.dorberio.funny_graveyards.integration.curios.CuriosGraveInventoryProvider")
                    .getMethod("register").invoke(null);
            Funny_graveyards.LOGGER.info("Enabled optional Curios grave inventory integration");
        } catch (ReflectiveOperationException | LinkageError exception) {
            Funny_graveyards.LOGGER.error("Curios is installed, but its grave integration could not be initialized", exception);
        }
    }
}
