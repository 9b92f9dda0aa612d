/*
 * Places a memorial tombstone structure near a snapshot's death position by trying fixed offsets
 * in order. place uses the first offset that DeathTombstoneBlock both accepts and actually builds
 * on. findPosition runs the same check-only search and places nothing. Both return empty when
 * tombstone placement is disabled in Config.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Размещает памятную структуру надгробия рядом с местом смерти.
 */
public class TombstonePlacementService {
    /**
     * The 15 candidates start at the death block and go above it, then to horizontal neighbours,
     * diagonals one level up, horizontal diagonals, and finally two blocks up.
     */
    private static final int[][] OFFSETS = {
        {0, 0, 0},
        {0, 1, 0},
        {1, 0, 0},
        {-1, 0, 0},
        {0, 0, 1},
        {0, 0, -1},
        {1, 1, 0},
        {-1, 1, 0},
        {0, 1, 1},
        {0, 1, -1},
        {1, 0, 1},
        {1, 0, -1},
        {-1, 0, 1},
        {-1, 0, -1},
        {0, 2, 0}
    };

    private TombstonePlacementService() {
    }

    public static Optional<BlockPos> place(ServerLevel level, DeathSnapshot snapshot) {
        if (!Config.enableTombstonePlacement) {
            return Optional.empty();
        }

        // fromYRot maps the yaw to a horizontal direction, so the facing is always one of the four
        // sides.
        Direction playerFacing = Direction.fromYRot(snapshot.playerYaw());
        // Лицевая сторона надгробия обращена к игроку, а не от него.
        // Если игрок смотрел на север, надгробие обращено на юг.
        Direction facing = playerFacing.getOpposite();

        for (int[] offset : OFFSETS) {
            BlockPos pos = snapshot.deathPos().offset(offset[0], offset[1], offset[2]);
            if (!DeathTombstoneBlock.canPlaceStructure(level, pos, facing)) {
                continue;
            }

            // If placement fails after canPlaceStructure succeeded, the search continues with the
            // next offset instead of stopping.
            Optional<BlockPos> placed = DeathTombstoneBlock.placeMemorial(level, pos, facing, snapshot.photo(false));
            if (placed.isPresent()) {
                return placed;
            }
        }

        return Optional.empty();
    }

    public static Optional<BlockPos> findPosition(ServerLevel level, DeathSnapshot snapshot) {
        if (!Config.enableTombstonePlacement) {
            return Optional.empty();
        }

        // The facing is derived the same way as in place, so a position found here passes the same
        // check place would make.
        Direction facing = Direction.fromYRot(snapshot.playerYaw()).getOpposite();

        for (int[] offset : OFFSETS) {
            BlockPos pos = snapshot.deathPos().offset(offset[0], offset[1], offset[2]);
            if (DeathTombstoneBlock.canPlaceStructure(level, pos, facing)) {
                return Optional.of(pos.immutable());
            }
        }

        return Optional.empty();
    }
}
