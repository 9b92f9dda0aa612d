/*
 * Hangs a photo item on a wall as an entity that covers a rectangle of blocks, sized by the preset
 * in the item's photo component. The placement state (hangPos, facing, item) comes from the
 * placing constructor, from saved data or from spawn data, and each of these paths then calls
 * updatePosition to derive the position, rotation and box. On the server, tick re-runs survives
 * about every hundred ticks and drops the item once the wall or space is gone. Any damage drops it
 * at once.
 */
package com.dorberio.funny_graveyards.photo;

import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * A memorial photo hung on a wall. It keeps the photo item it was placed from, sized by the photo's
 * preset: from the block it was hung in, it grows to the right of a viewer facing it and upwards.
 * The item and the placement reach clients in the spawn data.
 */
public class MemorialPhotoEntity extends Entity implements IEntityWithComplexSpawn {
    /**
     * Moves the centre from the hang block's middle toward the wall: 0.5 - 0.46875 = 1/32 from the
     * wall face, which equals HALF_THICKNESS, so the back of the box lies flat on the wall.
     */
    private static final double WALL_OFFSET = 0.46875D;
    private static final double HALF_THICKNESS = 1.0D / 32.0D;

    /**
     * Lower block on the viewer's left; the wall block is hangPos moved opposite to facing.
     */
    private BlockPos hangPos = BlockPos.ZERO;
    /**
     * Points away from the wall, toward the viewer.
     */
    private Direction facing = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;
    /**
     * Counts server ticks since the last wall check; reset to 0 after each check.
     */
    private int checkInterval;

    public MemorialPhotoEntity(EntityType<? extends MemorialPhotoEntity> type, Level level) {
        super(type, level);
    }

    public MemorialPhotoEntity(Level level, BlockPos hangPos, Direction facing, ItemStack item) {
        this(ModEntities.MEMORIAL_PHOTO.get(), level);
        // Keeps an immutable copy, so later changes to a mutable position passed in cannot move
        // the photo.
        this.hangPos = hangPos.immutable();
        this.facing = facing;
        this.item = item;
        // Must run after item is set, because the size comes from the item's component.
        updatePosition();
    }

    public Optional<MemorialPhotoComponent> photo() {
        return Optional.ofNullable(item.get(ModDataComponents.MEMORIAL_PHOTO.get()));
    }

    /**
     * Every block the photo covers must be empty, with a block behind it to hang on.
     */
    public boolean survives() {
        PhotoSizePreset size = size();
        // For facing SOUTH this is EAST, the right hand of a viewer looking north at the photo.
        Direction right = facing.getCounterClockWise();
        for (int across = 0; across < size.widthBlocks(); across++) {
            for (int up = 0; up < size.heightBlocks(); up++) {
                // For a 3x2 photo this visits six positions: across 0 to 2 and up 0 to 1.
                BlockPos pos = hangPos.relative(right, across).above(up);
                // Each covered block must be air and the block behind it toward the wall must
                // block motion; the first failure returns false.
                if (!level().getBlockState(pos).isAir() || !level().getBlockState(pos.relative(facing.getOpposite())).blocksMotion()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Like other hanging entities, the wall is checked every 100 ticks.
        if (!level().isClientSide && checkInterval++ >= 100) {
            checkInterval = 0;
            // isRemoved stops a second drop if the entity was already discarded this tick.
            if (!isRemoved() && !survives()) {
                dropItem();
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any source and amount drops the item on the first hit; isRemoved keeps two hits in one
        // tick from dropping twice.
        if (!level().isClientSide && !isRemoved()) {
            dropItem();
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        // Lets the crosshair target the photo, so it can be hit and reach hurt.
        return true;
    }

    private void dropItem() {
        // Drops a copy, so the dropped stack does not share the stack this entity holds.
        spawnAtLocation(item.copy());
        discard();
    }

    private PhotoSizePreset size() {
        // A stack without a photo component falls back to 1x1.
        return photo().map(MemorialPhotoComponent::sizePreset).orElse(PhotoSizePreset.ONE_BY_ONE);
    }

    /**
     * The entity sits at the photo's centre, just off the wall, turned to face away from it.
     */
    private void updatePosition() {
        PhotoSizePreset size = size();
        Direction right = facing.getCounterClockWise();
        // Half the extra width: 3 wide gives 1.0, so the centre lies one block to the right of the
        // hang block's centre.
        double along = (size.widthBlocks() - 1) / 2.0D;
        double x = hangPos.getX() + 0.5D - facing.getStepX() * WALL_OFFSET + right.getStepX() * along;
        // Example: hangPos y 64, height 2 gives y = 64.5 + 0.5 = 65.0.
        double y = hangPos.getY() + 0.5D + (size.heightBlocks() - 1) / 2.0D;
        // Example: facing SOUTH, 3x2 at (0,64,0): x = 0.5 + 1 = 1.5, z = 0.5 - 0.46875 = 0.03125,
        // with the wall face at z = 0.
        double z = hangPos.getZ() + 0.5D - facing.getStepZ() * WALL_OFFSET + right.getStepZ() * along;
        setPos(x, y, z);
        setYRot(facing.toYRot());
        // The axis the photo faces gets the thin half-thickness and the other horizontal axis gets
        // half the width; the SOUTH example gives x 0..3, y 64..66, z 0..0.0625.
        double halfX = facing.getAxis() == Direction.Axis.X ? HALF_THICKNESS : size.widthBlocks() / 2.0D;
        double halfZ = facing.getAxis() == Direction.Axis.Z ? HALF_THICKNESS : size.widthBlocks() / 2.0D;
        double halfY = size.heightBlocks() / 2.0D;
        // Set after setPos, which rebuilds the box from the type's 0.5 by 0.5 size.
        setBoundingBox(new AABB(x - halfX, y - halfY, z - halfZ, x + halfX, y + halfY, z + halfZ));
    }

    /**
     * Nothing is synced here; clients get the whole placement once, through the spawn data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // saveOptional also writes an empty stack, which parseOptional reads back as empty.
        tag.put("Item", item.saveOptional(level().registryAccess()));
        tag.putLong("HangPos", hangPos.asLong());
        tag.putByte("Facing", (byte) facing.get2DDataValue());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item"));
        hangPos = BlockPos.of(tag.getLong("HangPos"));
        facing = Direction.from2DDataValue(tag.getByte("Facing"));
        // Position and box are not stored; they are derived again from the loaded placement.
        updatePosition();
    }

    /**
     * Like other hanging entities, the placement read above is kept after loading.
     */
    @Override
    protected boolean repositionEntityAfterLoad() {
        return false;
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        // Field order must match readSpawnData: item, hang position, facing.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, item);
        BlockPos.STREAM_CODEC.encode(buffer, hangPos);
        buffer.writeByte(facing.get2DDataValue());
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        item = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
        hangPos = BlockPos.STREAM_CODEC.decode(buffer);
        facing = Direction.from2DDataValue(buffer.readByte());
        // The client derives the same position and box as the server from the same three values.
        updatePosition();
    }
}
