// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

// Host world: a sparse block map (absent = air), block entities, entities and chunk load flags.
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger();

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<ScheduledFluidTick> fluidTicks = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // Heights come from the dimension key here: any key other than the nether or end gets the
        // overworld's -64 to 320. The game reads them from the dimension type.
        boolean overworldLike = !dimension.equals(NETHER) && !dimension.equals(END);
        this.minBuildHeight = overworldLike ? -64 : 0;
        this.maxBuildHeight = overworldLike ? 320 : 256;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getMaxBuildHeight() {
        return maxBuildHeight;
    }

    @Override
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // ---- blocks

    static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    static BlockPos unpack(long key) {
        return new BlockPos((int) (key >> 38), (int) (key << 52 >> 52), (int) (key << 26 >> 38));
    }

    private static long pack(BlockPos pos) {
        return pack(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            // The game returns void air above and below the build range; this stub returns plain
            // air.
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = blocks.get(pack(pos));
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Fluids.EMPTY.defaultFluidState() : getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        long key = pack(at);
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        // The UPDATE_NEIGHBORS flag sets off no neighbour notifications here, unlike the game;
        // only shape updates run.
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (old.getBlock() != state.getBlock()) {
            old.onRemove(this, at, state, moving);
        }
        BlockEntity oldEntity = blockEntities.get(key);
        if (oldEntity != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            removeBlockEntity(at);
        } else if (oldEntity != null) {
            oldEntity.setBlockState(state);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && !blockEntities.containsKey(key)) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        if (old.getBlock() != state.getBlock()) {
            state.onPlace(this, at, old, moving);
        }
        blockChanged(at, old, state, flags);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(at, old, state, flags);
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            updateNeighbourShapes(at, state, flags);
        }
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            BlockState neighbour = getBlockState(neighbourPos);
            BlockState updated = neighbour.updateShape(direction.getOpposite(), state, this, neighbourPos, pos);
            if (updated != neighbour) {
                // Adding UPDATE_KNOWN_SHAPE limits the spread to a single ring of neighbours. The
                // game carries shape updates on to a depth limit and destroys a neighbour with
                // drops when its new shape is air.
                setBlock(neighbourPos, updated, (flags & ~Block.UPDATE_NEIGHBORS) | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    // Hook for ServerLevel's client mirror.
    protected void blockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pack(pos));
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public void setBlockEntity(BlockEntity entity) {
        long key = pack(entity.getBlockPos());
        BlockEntity previous = blockEntities.put(key, entity);
        if (previous != null && previous != entity) {
            previous.setRemoved();
        }
        entity.setLevel(this);
        entity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pack(pos));
        if (entity != null) {
            entity.setRemoved();
        }
    }

    // Host extra: every block entity of this level, in placement order.
    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    // Host extra: puts a saved block back as a chunk load does, without the placement callbacks.
    protected void loadBlock(BlockPos pos, BlockState state) {
        blocks.put(pack(pos), state);
    }

    // Host extra: every non-air block of this level.
    public Map<BlockPos, BlockState> blocks() {
        Map<BlockPos, BlockState> copy = new LinkedHashMap<>();
        blocks.forEach((key, state) -> copy.put(unpack(key), state));
        return copy;
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.add(new ScheduledFluidTick(pos.immutable(), fluid, gameTime + delay));
    }

    // Host extra: fluid ticks asked for (the stand-in does not simulate flow).
    public List<ScheduledFluidTick> scheduledFluidTicks() {
        return new ArrayList<>(fluidTicks);
    }

    public record ScheduledFluidTick(BlockPos pos, Fluid fluid, long dueTick) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Chunk load flags are ignored here; the game returns the minimum build height for a
        // column in a chunk that is not loaded.
        for (int y = maxBuildHeight - 1; y >= minBuildHeight; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return minBuildHeight;
    }

    // ---- chunks

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) {
        // Only height is checked; the game also requires the position to lie inside its horizontal
        // world bounds.
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        unloadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    public LevelChunk loadChunk(int chunkX, int chunkZ) {
        unloadedChunks.remove(chunkKey(chunkX, chunkZ));
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    // ---- collision

    @Override
    public boolean noCollision(AABB box) {
        // Only blocks are tested here; the game also counts collidable entities such as boats and
        // shulkers.
        int minX = (int) Math.floor(box.minX) - 1, maxX = (int) Math.floor(box.maxX) + 1;
        int minY = Math.max(minBuildHeight, (int) Math.floor(box.minY) - 1);
        int maxY = Math.min(maxBuildHeight - 1, (int) Math.floor(box.maxY) + 1);
        int minZ = (int) Math.floor(box.minZ) - 1, maxZ = (int) Math.floor(box.maxZ) + 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState state = blocks.get(pack(x, y, z));
                    if (state == null) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.minX + x < box.maxX && part.maxX + x > box.minX
                                && part.minY + y < box.maxY && part.maxY + y > box.minY
                                && part.minZ + z < box.maxZ && part.maxZ + z > box.minZ) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.getId() <= 0) {
            entity.setId(ENTITY_IDS.incrementAndGet());
        }
        Entity present = entities.get(entity.getId());
        if (present != null && present != entity) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entityAdded(entity);
        return true;
    }

    // Hooks for ServerLevel's client mirror.
    protected void entityAdded(Entity entity) {
    }

    protected void entityRemoved(Entity entity) {
    }

    public void removeEntity(Entity entity) {
        if (entities.get(entity.getId()) == entity) {
            entities.remove(entity.getId());
            entityRemoved(entity);
        }
    }

    @Nullable
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // Host extra: ticks every live non-player entity (players are ticked by the server's player loop).
    public void tickEntities() {
        for (Entity entity : entities()) {
            if (!entity.isRemoved() && !(entity instanceof Player)) {
                entity.tick();
            }
        }
    }

    // Copies blocks, chunk flags and the clock into target (block entities come empty; callers fill them).
    protected void copyBlocksInto(Level target) {
        for (Long key : new ArrayList<>(target.blocks.keySet())) {
            target.setBlock(unpack(key), Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
        }
        blocks.forEach((key, state) -> target.setBlock(unpack(key), state, Block.UPDATE_KNOWN_SHAPE));
        target.unloadedChunks.clear();
        target.unloadedChunks.addAll(unloadedChunks);
        target.gameTime = gameTime;
    }
}
