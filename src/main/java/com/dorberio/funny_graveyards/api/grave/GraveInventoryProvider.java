/*
 * Contract an optional mod implements so its inventories take part in graves. A provider collects
 * entries at death, then commits or rolls back their removal. It restores entries and reports
 * which ones remain unrestored, and it may group entries into named GUI sections. By default,
 * rollback does nothing and no GUI sections are offered.
 */
package com.dorberio.funny_graveyards.api.grave;

import com.dorberio.funny_graveyards.grave.GraveItemEntry;

import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Provider for saving and restoring inventories of an optional compatible mod.
 */
public interface GraveInventoryProvider {
    ResourceLocation providerId();

    boolean isAvailable();

    Collection<GraveItemEntry> collectForDeath(ServerPlayer player, DeathContext context);

    void commitRemoval(ServerPlayer player, Collection<GraveItemEntry> collected);

    default void rollback(ServerPlayer player, Collection<GraveItemEntry> collected) {
    }

    RestoreResult restoreEntries(ServerPlayer player, Collection<GraveItemEntry> entries);

    default List<GraveGuiSection> createGuiSections(Collection<GraveItemEntry> entries) {
        return List.of();
    }

    record DeathContext(boolean keepInventory, long gameTime, DamageSource damageSource) {
    }

    record RestoreResult(List<GraveItemEntry> restored, List<GraveItemEntry> remaining) {
    }

    record GraveGuiSection(String id, String translationKey, List<GraveItemEntry> entries) {
    }
}
