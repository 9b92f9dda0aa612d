/*
 * Samples each server-side player every 10 ticks and remembers, per player UUID, the latest block
 * where the player stood on the ground in a non-hazardous state and which passes
 * GravePlacementResolver's placement check. onPlayerTick writes the samples, and each new sample
 * replaces the player's previous one. get reads an entry back only for the requested dimension.
 * clear empties the shared concurrent map.
 */
package com.dorberio.funny_graveyards.death;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class LastSafePlayerPositionTracker {
    /**
     * At 20 ticks per second this is two samples per second, taken when tickCount is a multiple of
     * 10.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 10;
    private static final Map<UUID, SafePosition> LAST_SAFE = new ConcurrentHashMap<>();

    private LastSafePlayerPositionTracker() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Non-server entities are dropped first, and the cheap modulo test runs before the
        // costlier world checks in isSafePlayerState.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % SAMPLE_INTERVAL_TICKS != 0 || !isSafePlayerState(player)) {
            return;
        }

        BlockPos feet = player.blockPosition();
        // A player in a good state can still stand on a block unfit for a grave; if so, the
        // earlier entry is kept unchanged.
        if (!GravePlacementResolver.isSafePlacementPosition(player.serverLevel(), feet)) {
            return;
        }

        LAST_SAFE.put(
            player.getUUID(),
            new SafePosition(
                player.serverLevel().dimension(),
                feet.immutable(),
                player.serverLevel().getGameTime(),
                System.currentTimeMillis(),
                player.getYRot()
            )
        );
    }

    public static Optional<SafePosition> get(UUID playerId, ResourceKey<Level> dimension) {
        SafePosition position = LAST_SAFE.get(playerId);
        // An entry from another dimension counts as absent, e.g. a last safe spot in the Nether
        // yields empty for an Overworld query.
        return position != null && position.dimension().equals(dimension) ? Optional.of(position) : Optional.empty();
    }

    public static void clear() {
        LAST_SAFE.clear();
    }

    private static boolean isSafePlayerState(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition();

        // These checks exclude dying, spectating, airborne, below-world, burning and in-lava
        // states, unloaded chunks, and a hitbox that overlaps blocks.
        return !player.isDeadOrDying()
            && !player.isSpectator()
            && player.onGround()
            && player.getY() >= level.getMinBuildHeight()
            && !player.isInLava()
            && !player.isOnFire()
            && level.hasChunkAt(feet)
            && level.noCollision(player);
    }

    public record SafePosition(
        ResourceKey<Level> dimension,
        BlockPos position,
        long gameTime,
        long timestampMillis,
        float yaw
    ) {
    }
}
