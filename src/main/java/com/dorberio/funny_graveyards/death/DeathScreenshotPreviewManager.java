/*
 * Thin facade for the screenshot prototype: each method forwards straight to GraveManager, and the
 * class keeps no state of its own.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.grave.GraveManager;
import com.dorberio.funny_graveyards.network.DeathScreenshotSavedC2SPayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class DeathScreenshotPreviewManager {
    private DeathScreenshotPreviewManager() {
    }

    public static void placeAndRequest(ServerPlayer player, DeathSnapshot snapshot, DamageSource damageSource) {
        GraveManager.beginDeath(player, snapshot, damageSource);
    }

    /**
     * Only a failed client capture is reported onward; a successful result needs no action here.
     */
    public static void acceptResult(ServerPlayer player, DeathScreenshotSavedC2SPayload payload) {
        if (!payload.success()) {
            GraveManager.captureFailed(player.server, payload.captureId());
        }
    }

    public static void cleanupExpired(MinecraftServer server) {
        GraveManager.tick(server);
    }

    public static void clear() {
        GraveManager.clear();
    }

}
