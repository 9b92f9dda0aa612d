/*
 * Holds one awaited death photo upload: owner, snapshot, tombstone dimension and position, and the
 * expiry game tick.
 */
package com.dorberio.funny_graveyards.death;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record PendingDeathPhoto(
    UUID photoId,
    UUID playerUuid,
    DeathSnapshot snapshot,
    ResourceKey<Level> tombstoneDimension,
    BlockPos tombstonePos,
    long expiresAtGameTime
) {
}
