// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public class ServerLevel extends Level {
    // Game rules belong to the server, shared by all its levels.
    private static final Map<MinecraftServer, GameRules> RULES = Collections.synchronizedMap(new WeakHashMap<>());

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path contentsFile;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    // Host extra: the client level showing this dimension, kept in step with this level (null: none).
    @Nullable
    public ClientLevel clientMirror;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir, registryAccess());
        this.contentsFile = dataDir.resolveSibling("standin_level.dat");
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return RULES.computeIfAbsent(server, s -> new GameRules());
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public float getSharedSpawnAngle() {
        return spawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        // Only stores the values here; the game's method also writes them into the level data and
        // sends the new spawn to every connected player.
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    @Override
    public void tickTime() {
        super.tickTime();
        if (clientMirror != null) {
            // The mirror's game time follows on every tick here, whereas the game sends clients a
            // time packet once a second.
            clientMirror.setGameTime(getGameTime());
        }
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
        if (clientMirror != null) {
            clientMirror.setBlock(pos, now, flags | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity entity = getBlockEntity(pos);
        if (clientMirror == null || entity == null) {
            return;
        }
        // The block entity's update packet reaches the mirror at once here; the game only marks
        // the position in the chunk source and sends the changes with a later chunk broadcast.
        if (entity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            BlockEntity target = clientBlockEntity(clientMirror, packet.getPos());
            if (target != null) {
                target.onDataPacket(packet, clientMirror.registryAccess());
            }
        }
    }

    @Nullable
    private static BlockEntity clientBlockEntity(ClientLevel client, BlockPos pos) {
        BlockEntity present = client.getBlockEntity(pos);
        BlockState state = client.getBlockState(pos);
        if (present != null || !(state.getBlock() instanceof EntityBlock block)) {
            return present;
        }
        BlockEntity created = block.newBlockEntity(pos, state);
        if (created != null) {
            client.setBlockEntity(created);
        }
        return created;
    }

    @Override
    protected void entityAdded(Entity entity) {
        // Players are never copied into the mirror, while the game does send other players to each
        // client.
        if (clientMirror != null && !(entity instanceof Player)) {
            mirrorEntity(entity, clientMirror);
        }
    }

    @Override
    protected void entityRemoved(Entity entity) {
        if (clientMirror != null && !(entity instanceof Player)) {
            Entity copy = clientMirror.getEntity(entity.getId());
            if (copy != null) {
                copy.discard();
            }
        }
    }

    private void mirrorEntity(Entity entity, ClientLevel client) {
        Entity copy = entity.getType().create(client);
        if (copy == null) {
            return;
        }
        copy.setId(entity.getId());
        if (entity instanceof IEntityWithComplexSpawn source && copy instanceof IEntityWithComplexSpawn target) {
            // The spawn packet (uuid, position, rotation), then the entity's own spawn data.
            copy.setUUID(entity.getUUID());
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            source.writeSpawnData(buf);
            target.readSpawnData(buf);
        } else {
            // Stands in for the spawn packet and the entity's synched data.
            copy.load(entity.saveWithoutId(new CompoundTag()));
        }
        client.addFreshEntity(copy);
    }

    // Host extra: makes client an exact copy of this level (blocks, block entity update tags,
    // non-player entities) and then keeps it in step as this level's clientMirror.
    public void sendWorldTo(ClientLevel client) {
        clientMirror = client;
        for (Entity entity : client.entities()) {
            if (!(entity instanceof Player)) {
                entity.discard();
            }
        }
        copyBlocksInto(client);
        RegistryAccess registries = registryAccess();
        for (BlockEntity entity : blockEntities()) {
            BlockEntity target = clientBlockEntity(client, entity.getBlockPos());
            if (target != null) {
                target.handleUpdateTag(entity.getUpdateTag(registries), registries);
            }
        }
        for (Entity entity : entities()) {
            if (!(entity instanceof Player) && !entity.isRemoved()) {
                mirrorEntity(entity, client);
            }
        }
    }

    // Host extra, in place of the game's chunk files: the placed blocks (with their state properties),
    // the block entities (their full save) and the non-player entities (their own save and their
    // type's id), one gzip NBT file beside this level's data folder.
    public void saveContents() {
        RegistryAccess registries = registryAccess();
        ListTag blocks = new ListTag();
        blocks().forEach((pos, state) -> {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Pos", pos.asLong());
            tag.putString("Name", state.getBlock().registryName().toString());
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), BlockState.nameOf(property, value)));
            tag.put("Properties", properties);
            blocks.add(tag);
        });
        ListTag blockEntities = new ListTag();
        blockEntities().forEach(entity -> blockEntities.add(entity.saveWithFullMetadata(registries)));
        ListTag entities = new ListTag();
        for (Entity entity : entities()) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (!(entity instanceof Player) && !entity.isRemoved() && id != null) {
                CompoundTag tag = entity.saveWithoutId(new CompoundTag());
                tag.putString("id", id.toString());
                entities.add(tag);
            }
        }
        CompoundTag root = new CompoundTag();
        root.put("Blocks", blocks);
        root.put("BlockEntities", blockEntities);
        root.put("Entities", entities);
        try {
            NbtIo.writeCompressed(root, contentsFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + contentsFile, e);
        }
    }

    // Host extra: puts back what saveContents wrote, as the game loads chunks: blocks without placement
    // callbacks, each block entity through BlockEntity.loadStatic, each entity made by its type and loaded.
    public void loadContents() {
        if (!Files.exists(contentsFile)) {
            return;
        }
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(contentsFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load " + contentsFile, e);
        }
        ListTag blocks = root.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag tag = blocks.getCompound(i);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(block.defaultBlockState().getValues());
            CompoundTag properties = tag.getCompound("Properties");
            for (Property<?> property : block.getStateDefinition().getProperties()) {
                property.getValue(properties.getString(property.getName())).ifPresent(value -> values.put(property, value));
            }
            loadBlock(BlockPos.of(tag.getLong("Pos")), block.getStateDefinition().getState(values));
        }
        ListTag blockEntities = root.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag tag = blockEntities.getCompound(i);
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockEntity entity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
            if (entity != null) {
                setBlockEntity(entity);
            }
        }
        ListTag entities = root.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(entities.getCompound(i).getString("id")));
            Entity entity = type == null ? null : type.create(this);
            if (entity != null) {
                entity.load(entities.getCompound(i));
                addFreshEntity(entity);
            }
        }
    }
}
