/*
 * Finds a grave location away from the death position by trying sources in a fixed order: the
 * player's last safe position in the death dimension, the respawn point, the death dimension's
 * shared spawn, and then the overworld spawn. Each source is gated by its Config flag and searched
 * with GravePlacementResolver.findSafeSurface within voidGraveSearchRadius. The first hit becomes
 * a physical result. If nothing is found, a remote result at the death position is returned with a
 * reason text. The same attempted list is passed to every search and into the result.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.Config;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class VoidGravePlacementStrategy {
    private VoidGravePlacementStrategy() {
    }

    static GravePlacementResolver.Result resolve(
        MinecraftServer server,
        ServerPlayer player,
        ServerLevel deathLevel,
        DeathSnapshot snapshot,
        Direction facing,
        List<BlockPos> attempted
    ) {
        int radius = Config.voidGraveSearchRadius;

        // The tracker returns only a position recorded in the death dimension, so a last safe spot
        // elsewhere is skipped here.
        if (Config.voidGraveUseLastSafePosition) {
            Optional<LastSafePlayerPositionTracker.SafePosition> safe = LastSafePlayerPositionTracker.get(
                player.getUUID(),
                deathLevel.dimension()
            );
            if (safe.isPresent()) {
                Optional<BlockPos> target = GravePlacementResolver.findSafeSurface(deathLevel, safe.get().position(), radius, facing, attempted);
                if (target.isPresent()) {
                    return physical(deathLevel.dimension(), target.get(), facing, attempted);
                }
            }
        }

        // This step is skipped when the player has no respawn position, or when its dimension has
        // no loaded server level.
        if (Config.voidGraveFallbackToRespawnPoint && player.getRespawnPosition() != null) {
            ServerLevel respawnLevel = server.getLevel(player.getRespawnDimension());
            if (respawnLevel != null) {
                Optional<BlockPos> target = GravePlacementResolver.findSafeSurface(respawnLevel, player.getRespawnPosition(), radius, facing, attempted);
                if (target.isPresent()) {
                    return physical(respawnLevel.dimension(), target.get(), facing, attempted);
                }
            }
        }

        if (Config.voidGraveFallbackToWorldSpawn) {
            Optional<BlockPos> target = GravePlacementResolver.findSafeSurface(
                deathLevel,
                deathLevel.getSharedSpawnPos(),
                radius,
                facing,
                attempted
            );
            if (target.isPresent()) {
                return physical(deathLevel.dimension(), target.get(), facing, attempted);
            }

            ServerLevel overworld = server.overworld();
            // This is a reference comparison, so the overworld spawn is tried only when the death
            // level is some other dimension, avoiding a second search of the same spawn.
            if (overworld != deathLevel) {
                target = GravePlacementResolver.findSafeSurface(overworld, overworld.getSharedSpawnPos(), radius, facing, attempted);
                if (target.isPresent()) {
                    return physical(overworld.dimension(), target.get(), facing, attempted);
                }
            }
        }

        // Only the reason text depends on this flag, and a remote result is returned in both
        // cases.
        String reason = Config.allowRemoteRecoveryWithoutPhysicalGrave
            ? "no safe physical grave position was found"
            : "physical placement failed and remote recovery is disabled";

        return GravePlacementResolver.Result.remote(
            deathLevel.dimension(),
            snapshot.deathPos(),
            facing,
            reason,
            attempted
        );
    }

    private static GravePlacementResolver.Result physical(
        ResourceKey<Level> dimension,
        BlockPos position,
        Direction facing,
        List<BlockPos> attempted
    ) {
        // The two true flags with an empty reason mark a physical placement, and List.copyOf fixes
        // the attempted positions as they stand now.
        return new GravePlacementResolver.Result(dimension, position, facing, true, true, "", List.copyOf(attempted));
    }
}
