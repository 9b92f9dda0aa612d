/*
 * Chooses where a player's grave goes. A missing death level yields a remote result. A void-like
 * death, or a nearby surface scan that finds nothing, is handed to VoidGravePlacementStrategy. One
 * attempted list is shared through the whole search and copied into the Result.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class GravePlacementResolver {
    private GravePlacementResolver() {
    }

    public static Result resolve(
            MinecraftServer server,
            ServerPlayer player,
            DeathSnapshot snapshot
    ) {
        ResourceLocation dimensionId = ResourceLocation.parse(snapshot.dimension());
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel deathLevel = server.getLevel(dimension);
        // The grave faces opposite the way the player was looking; for example yaw 0, which faces
        // south, gives NORTH.
        Direction facing = Direction.fromYRot(snapshot.playerYaw()).getOpposite();
        List<BlockPos> attempted = new ArrayList<>();
        if (deathLevel == null) {
            return Result.remote(dimension, snapshot.deathPos(), facing, "death dimension is unavailable", attempted);
        }

        // A death counts as void-like when the stored cause is VOID, the death Y is below the
        // minimum build height, or the block below has no collision shape or sits in an unloaded
        // chunk.
        boolean voidLike = DeathCauseCategory.fromName(snapshot.deathCauseCategory()) == DeathCauseCategory.VOID
                || snapshot.deathPos().getY() < deathLevel.getMinBuildHeight()
                || !hasSafeSupport(deathLevel, snapshot.deathPos());

        if (!voidLike) {
            // Radius 4 lets the scan cover a 9 by 9 block area centred on the death column.
            Optional<BlockPos> candidate = findSafeSurface(deathLevel, snapshot.deathPos(), 4, facing, attempted);
            if (candidate.isPresent()) {
                return Result.physical(deathLevel.dimension(), candidate.get(), facing, false, attempted);
            }
        }

        return VoidGravePlacementStrategy.resolve(server, player, deathLevel, snapshot, facing, attempted);
    }

    /**
     * Only the origin's X and Z are used, because heights come from heightmaps, so a death in a
     * cave searches the surface above it. The radius is clamped to 0..64, and the first safe spot
     * wins, so nearer rings come first.
     */
    public static Optional<BlockPos> findSafeSurface(ServerLevel level, BlockPos origin, int radius, Direction facing, List<BlockPos> attempted) {
        int boundedRadius = Math.max(0, Math.min(64, radius));

        // Scan square rings outward from the origin, visiting only each ring's border
        for (int ring = 0; ring <= boundedRadius; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // For example, ring 1 keeps the 8 border cells of its 3 by 3 square and ring 2
                    // the 16 of its 5 by 5.
                    if (ring > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }

                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    // Columns outside the world border or in unloaded chunks are skipped; x >> 4
                    // turns a block coordinate into its chunk coordinate.
                    if (!level.getWorldBorder().isWithinBounds(new BlockPos(x, level.getMinBuildHeight(), z))
                            || !level.hasChunk(x >> 4, z >> 4)) {
                        continue;
                    }

                    int motionY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    Optional<BlockPos> candidate = checkVerticalCandidates(level, x, z, motionY, facing, attempted);
                    if (candidate.isPresent()) {
                        return candidate;
                    }

                    // WORLD_SURFACE also counts leaves and non-blocking blocks such as plants, so
                    // it can give a second, higher candidate height.
                    int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    if (surfaceY != motionY) {
                        candidate = checkVerticalCandidates(level, x, z, surfaceY, facing, attempted);
                        if (candidate.isPresent()) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    public static boolean isSafePlacementPosition(ServerLevel level, BlockPos pos) {
        return isSafePlacementPosition(level, pos, Direction.NORTH);
    }

    /**
     * A spot needs a solid block below and no lava or fire at any of the three levels. Water is
     * allowed only when Config.graveInWater is set. There must be no block entity at the spot or
     * above, an empty or replaceable block above, and room for the tombstone structure in the
     * given facing.
     */
    public static boolean isSafePlacementPosition(ServerLevel level, BlockPos pos, Direction facing) {
        // This keeps pos.above() inside the build range; for example, with a max build height of
        // 320 the highest accepted Y is 318.
        if (pos.getY() <= level.getMinBuildHeight()
                || pos.getY() >= level.getMaxBuildHeight() - 1
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.hasChunkAt(pos)) {
            return false;
        }

        BlockState support = level.getBlockState(pos.below());
        BlockState target = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());

        return !support.getCollisionShape(level, pos.below()).isEmpty()
                && !support.getFluidState().is(FluidTags.LAVA)
                && !target.getFluidState().is(FluidTags.LAVA)
                && !above.getFluidState().is(FluidTags.LAVA)
                && !isFire(target)
                && !isFire(above)
                && (Config.graveInWater || (!target.getFluidState().is(FluidTags.WATER) && !above.getFluidState().is(FluidTags.WATER)))
                && !target.hasBlockEntity()
                && !above.hasBlockEntity()
                && (above.isAir() || above.canBeReplaced())
                && DeathTombstoneBlock.canPlaceStructure(level, pos, facing);
    }

    private static Optional<BlockPos> checkVerticalCandidates(ServerLevel level, int x, int z, int surfaceY, Direction facing, List<BlockPos> attempted) {
        // Tries the height and its neighbours nearest first; for example surface 70 gives 70, 71,
        // 69, 72, 68. The attempted list stops growing at 64 entries, but later candidates are
        // still tested.
        for (int offset : new int[] { 0, 1, -1, 2, -2 }) {
            BlockPos candidate = new BlockPos(x, surfaceY + offset, z);
            if (attempted.size() < 64) {
                attempted.add(candidate.immutable());
            }

            if (isSafePlacementPosition(level, candidate, facing)) {
                return Optional.of(candidate.immutable());
            }
        }

        return Optional.empty();
    }

    /**
     * Uses the same solid-below test as placement, without its fluid and fire checks; a Y at or
     * below the minimum build height counts as unsupported.
     */
    private static boolean hasSafeSupport(ServerLevel level, BlockPos pos) {
        return pos.getY() > level.getMinBuildHeight()
                && level.hasChunkAt(pos)
                && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
    }

    private static boolean isFire(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
    }

    /**
     * physical marks a concrete spot in a loaded level. remote has no usable spot, so it is
     * flagged as a void placement and carries the failure reason. Both take an unmodifiable copy
     * of the attempted list, so later additions don't alter the result.
     */
    public record Result(
            ResourceKey<Level> dimension,
            BlockPos position,
            Direction facing,
            boolean physicalCandidate,
            boolean voidPlacement,
            String failureReason,
            List<BlockPos> attemptedPositions
    ) {
        private static Result physical(ResourceKey<Level> dimension, BlockPos position, Direction facing, boolean voidPlacement, List<BlockPos> attempted) {
            return new Result(dimension, position.immutable(), facing, true, voidPlacement, "", List.copyOf(attempted));
        }

        static Result remote(ResourceKey<Level> dimension, BlockPos position, Direction facing, String failureReason, List<BlockPos> attempted) {
            return new Result(dimension, position.immutable(), facing, false, true, failureReason, List.copyOf(attempted));
        }
    }
}
