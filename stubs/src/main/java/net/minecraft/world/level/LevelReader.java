// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    int getHeight(Heightmap.Types type, int x, int z);

    boolean noCollision(AABB box);

    default boolean noCollision(Entity entity) {
        // Unlike the game, this stub does not test the world border or leave the entity itself
        // out.
        return noCollision(entity.getBoundingBox());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    WorldBorder getWorldBorder();

    RegistryAccess registryAccess();

    boolean isClientSide();
}
