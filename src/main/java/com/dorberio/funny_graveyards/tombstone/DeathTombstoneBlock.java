/*
 * Implements a waterloggable tombstone block. When large mode is on in Config, it forms a
 * structure of several parts around one master position, and only the master holds the block
 * entity. Placement (getStateForPlacement with setPlacedBy, or the static placeMemorial and
 * placeGrave helpers) writes the master state first and then the other parts. Removal (breaking,
 * sneak-collecting, explosions, removeGraveStructure) resolves the master through masterPos and
 * clears every part with the same facing. If the master entity has a grave id, removal first asks
 * GraveManager to release the grave. Only when that fails is a tombstone item built from the
 * entity's photo or memory. Interaction opens the grave menu, shows owner info or attaches a
 * memorial photo.
 */
package com.dorberio.funny_graveyards.tombstone;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.grave.GraveAccessResolver;
import com.dorberio.funny_graveyards.grave.GraveInventoryMenu;
import com.dorberio.funny_graveyards.grave.GraveManager;
import com.dorberio.funny_graveyards.grave.GraveRecord;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.network.CopyPhotoPathS2CPayload;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.registry.ModBlocks;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Large mode is read from Config on each call, so shapes, placement checks and part handling all
 * follow the current settings.
 */
public class DeathTombstoneBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final MapCodec<DeathTombstoneBlock> CODEC = simpleCodec(DeathTombstoneBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Identifies which piece of the structure a block is. Only a part whose isMaster is true gets
     * a block entity, and masterPos accepts only a LOWER_LEFT state as the master.
     */
    public static final EnumProperty<TombstonePart> PART = EnumProperty.create("part", TombstonePart.class);

    /**
     * Boxes are in sixteenths of a block. Each small slab is 12 wide and 5 deep, pushed toward one
     * side. For example, NORTH_SHAPE spans x 2 to 14 and z 10 to 15.
     */
    private static final VoxelShape NORTH_SHAPE = Block.box(2, 0, 10, 14, 16, 15);
    private static final VoxelShape SOUTH_SHAPE = Block.box(2, 0, 1, 14, 16, 6);
    private static final VoxelShape WEST_SHAPE = Block.box(10, 0, 2, 15, 16, 14);
    private static final VoxelShape EAST_SHAPE = Block.box(1, 0, 2, 6, 16, 14);
    /**
     * Large shapes span the full 16 across and are 5.5 deep, so side-by-side parts meet with no
     * gap.
     */
    private static final VoxelShape LARGE_NORTH_SHAPE = Block.box(0, 0, 10, 16, 16, 15.5D);
    private static final VoxelShape LARGE_SOUTH_SHAPE = Block.box(0, 0, 0.5D, 16, 16, 6);
    private static final VoxelShape LARGE_WEST_SHAPE = Block.box(10, 0, 0, 15.5D, 16, 16);
    private static final VoxelShape LARGE_EAST_SHAPE = Block.box(0.5D, 0, 0, 6, 16, 16);

    public DeathTombstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(WATERLOGGED, false)
                .setValue(PART, TombstonePart.LOWER_LEFT));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The fluid is read at the clicked cell, so only that cell decides waterlogging for the
        // master.
        FluidState fluidState = context.getLevel().getFluidState(context.getClickedPos());
        // Facing is opposite the placer's look direction, so a player looking north places a
        // tombstone that faces south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Returning null cancels placement when any cell of the structure can't be replaced. The
        // other parts are placed later, in setPlacedBy.
        if (largeMode() && !canPlaceStructure(context.getLevel(), context.getClickedPos(), facing)) {
            return null;
        }
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(WATERLOGGED, fluidState.getType() == Fluids.WATER)
                .setValue(PART, TombstonePart.LOWER_LEFT);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // Scheduling a water tick lets surrounding water react to a waterlogged tombstone, as with
        // other waterloggable blocks.
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shape depends only on FACING and the current mode. Every part of a large structure uses
        // the same box.
        if (largeMode()) {
            return switch (state.getValue(FACING)) {
                case SOUTH -> LARGE_SOUTH_SHAPE;
                case WEST -> LARGE_WEST_SHAPE;
                case EAST -> LARGE_EAST_SHAPE;
                // FACING is horizontal, so only NORTH reaches this default.
                default -> LARGE_NORTH_SHAPE;
            };
        }

        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // With explosionProofTombstones on, this large fixed resistance replaces the block's
        // normal value.
        return Config.explosionProofTombstones ? 3_600_000F : super.getExplosionResistance(state, level, pos, explosion);
    }

    @Override
    protected void onExplosionHit(
            BlockState state,
            Level level,
            BlockPos pos,
            Explosion explosion,
            BiConsumer<ItemStack, BlockPos> dropConsumer
    ) {
        // Stops when explosions are off for tombstones, or when the position no longer holds one.
        // For example, an earlier hit from the same explosion may already have removed the whole
        // structure through another part.
        if (Config.explosionProofTombstones || !(level.getBlockState(pos).getBlock() instanceof DeathTombstoneBlock)) {
            return;
        }
        Optional<BlockPos> masterPos = masterPos(level, pos, state);
        if (masterPos.isPresent()
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(masterPos.get()) instanceof DeathTombstoneBlockEntity tombstone
                && tombstone.getGraveId() != null) {
            // Grave contents are dropped at the master through the explosion's own drop consumer.
            boolean released = GraveManager.releaseDestroyedGrave(
                    serverLevel,
                    tombstone.getGraveId(),
                    masterPos.get(),
                    stack -> dropConsumer.accept(stack, masterPos.get())
            );
            // A released grave removes the structure without dropping a tombstone item.
            if (released) {
                removeStructure(level, masterPos.get(), level.getBlockState(masterPos.get()));
                return;
            }
        }
        // The memory stack is built before removeStructure, because removing the master also
        // removes the block entity it reads from.
        Optional<ItemStack> stack = masterPos.flatMap(master -> createMemoryStack(level, master));
        if (masterPos.isPresent()) {
            BlockPos master = masterPos.get();
            removeStructure(level, master, level.getBlockState(master));
            // A plain tombstone item drops when the entity has neither photo nor memory.
            dropConsumer.accept(stack.orElse(ModItems.DEATH_TOMBSTONE.toStack()), master);
            return;
        }
        // A part whose master can't be resolved gets the default explosion handling.
        super.onExplosionHit(state, level, pos, explosion, dropConsumer);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED, PART);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-master parts return null, so only the master position holds grave, photo and memory
        // data.
        return state.getValue(PART).isMaster() ? new DeathTombstoneBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // The master is resolved once, and both the sneak-collect branch and the normal branch use
        // it.
        Optional<BlockPos> master = masterPos(level, pos, state);
        // Sneaking with an empty main hand picks the tombstone up instead of opening it.
        if (player.isShiftKeyDown() && player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                // When no master resolves, the clicked position itself is checked for an entity.
                BlockPos target = master.orElse(pos);
                DeathTombstoneBlockEntity tombstone = level.getBlockEntity(target) instanceof DeathTombstoneBlockEntity entity
                        ? entity
                        : null;
                // Access is checked only when the grave record exists. With no record, collection
                // goes ahead.
                if (tombstone != null && tombstone.getGraveId() != null) {
                    GraveRecord record = GraveSavedData.getOrCreate(serverPlayer.server)
                            .get(tombstone.getGraveId())
                            .orElse(null);
                    if (record != null && !GraveAccessResolver.canAccess(serverPlayer, record)) {
                        serverPlayer.displayClientMessage(
                                Component.translatable("message.funny_graveyards.grave_access_denied"),
                                true
                        );
                        return InteractionResult.CONSUME;
                    }
                }

                // Released grave items go into the player's inventory, and anything that doesn't
                // fit is dropped by the player.
                boolean released = tombstone != null
                        && tombstone.getGraveId() != null
                        && level instanceof ServerLevel serverLevel
                        && GraveManager.releaseDestroyedGrave(serverLevel, tombstone.getGraveId(), target, stack -> {
                    if (!serverPlayer.addItem(stack)) {
                        serverPlayer.drop(stack, false);
                    }
                });
                // A released grave gives no tombstone item back. Otherwise the player gets a photo
                // or memory stack, or a plain tombstone.
                ItemStack stack = released
                        ? ItemStack.EMPTY
                        : createMemoryStack(level, target).orElse(ModItems.DEATH_TOMBSTONE.toStack());
                // The clicked position and state are passed, and removeStructure resolves the
                // master itself.
                removeStructure(level, pos, state);
                if (!stack.isEmpty() && !serverPlayer.addItem(stack)) {
                    serverPlayer.drop(stack, false);
                }
                player.displayClientMessage(Component.translatable("message.funny_graveyards.tombstone_collected"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // The server alone decides what a normal use does. The client only reports success.
        if (!level.isClientSide) {
            DeathTombstoneBlockEntity tombstone = master
                    .map(level::getBlockEntity)
                    .filter(DeathTombstoneBlockEntity.class::isInstance)
                    .map(DeathTombstoneBlockEntity.class::cast)
                    .orElse(null);
            // With copyPngPathOnTombstoneInteraction, an empty hand on a photographed tombstone
            // sends its PNG path to the client clipboard.
            if (Config.copyPngPathOnTombstoneInteraction && tombstone != null && tombstone.hasPhoto()
                    && player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty() && player instanceof ServerPlayer receiver) {
                PacketDistributor.sendToPlayer(receiver, new CopyPhotoPathS2CPayload(tombstone.getPhotoId(), tombstone.photo().get().pngFileName()));
            }
            // A tombstone with a grave id opens the grave menu. If the record is missing, nothing
            // is shown and there is no fallback to the info message.
            if (tombstone != null && tombstone.getGraveId() != null && player instanceof ServerPlayer serverPlayer) {
                GraveSavedData.getOrCreate(serverPlayer.server)
                        .get(tombstone.getGraveId())
                        .ifPresent(record -> GraveInventoryMenu.open(serverPlayer, record));
            } else if (tombstone != null) {
                // Blank owner or death text falls back to fixed English words before they are sent
                // as message arguments.
                String owner = tombstone.getOwnerName().isBlank() ? "Unknown" : tombstone.getOwnerName();
                String deathMessage = tombstone.getDeathMessage().isBlank() ? "gone too soon" : tombstone.getDeathMessage();
                player.displayClientMessage(Component.translatable(
                        "message.funny_graveyards.tombstone_info",
                        owner,
                        deathMessage
                ), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        // Only items carrying a MEMORIAL_PHOTO component are handled here. Any other item falls
        // through to useWithoutItem.
        MemorialPhotoComponent photo = stack.get(ModDataComponents.MEMORIAL_PHOTO.get());
        if (photo == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        InteractionResult result = attachPhoto(level, pos, state, player, stack, photo);
        // Both CONSUME and success from attachPhoto map to success. Only FAIL fails the
        // interaction.
        return result == InteractionResult.FAIL
                ? ItemInteractionResult.FAIL
                : ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server handles this, and only for the master, since the other parts have no
        // entity.
        if (!(level instanceof ServerLevel serverLevel) || !state.getValue(PART).isMaster()) {
            return;
        }

        if (level.getBlockEntity(pos) instanceof DeathTombstoneBlockEntity tombstone) {
            // A photo on the item takes precedence over a memory. A memorial grave record is
            // created for every placed master, whether or not the item carried either component.
            TombstonePhotoComponent photo = stack.get(ModDataComponents.TOMBSTONE_PHOTO.get());
            TombstoneMemoryComponent memory = stack.get(ModDataComponents.TOMBSTONE_MEMORY.get());
            if (photo != null) {
                tombstone.applyPhoto(photo);
            } else if (memory != null) {
                tombstone.applyMemory(memory);
            }
            tombstone.setGraveId(GraveManager.createMemorialRecord(serverLevel, pos, placer, photo, memory).graveId());
        }
        // In large mode, the rest of the structure goes up after the master entity is set up.
        // getStateForPlacement has already checked that every cell is free.
        if (largeMode()) {
            placeStructureParts(level, pos, state.getValue(FACING));
        }
    }

    @Override
    public void playerDestroy(
            Level level,
            Player player,
            BlockPos pos,
            BlockState state,
            @Nullable BlockEntity blockEntity,
            ItemStack tool
    ) {
        // The parent playerDestroy is not called, so the stat and the 0.005 exhaustion are applied
        // here, and the usual drop path is replaced.
        player.awardStat(Stats.BLOCK_MINED.get(this));
        player.causeFoodExhaustion(0.005F);

        if (!level.isClientSide) {
            BlockPos master = masterPos(level, pos, state).orElse(pos);
            // The broken block's own entity is used when it is the master. Otherwise the master
            // position is looked up.
            DeathTombstoneBlockEntity tombstone = blockEntity instanceof DeathTombstoneBlockEntity entity
                    ? entity
                    : level.getBlockEntity(master) instanceof DeathTombstoneBlockEntity masterEntity
                    ? masterEntity
                    : null;
            // Released grave contents are popped at the master position.
            boolean released = tombstone != null
                    && tombstone.getGraveId() != null
                    && level instanceof ServerLevel serverLevel
                    && GraveManager.releaseDestroyedGrave(serverLevel, tombstone.getGraveId(), master, stack -> popResource(level, master, stack));
            // The stack is computed before the structure is removed, while the entity still
            // exists.
            Optional<ItemStack> stack = released
                    ? Optional.empty()
                    : createMemoryStack(level, pos, state, blockEntity);
            removeStructure(level, pos, state);
            // Creative players get no item. The tombstone item pops at the broken part, not at the
            // master.
            if (!released && !player.isCreative()) {
                popResource(level, pos, stack.orElse(ModItems.DEATH_TOMBSTONE.toStack()));
            }
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block returns a stack that carries the master's photo or memory, if it has one.
        Optional<BlockPos> master = masterPos(level, pos, state);
        if (master.isPresent() && level.getBlockEntity(master.get()) instanceof DeathTombstoneBlockEntity tombstone) {
            return createMemoryStack(tombstone).orElse(ModItems.DEATH_TOMBSTONE.toStack());
        }
        return ModItems.DEATH_TOMBSTONE.toStack();
    }

    /**
     * Returns the master position, which is the clicked position, or empty when the space is
     * unavailable or setBlock fails. In large mode, every cell is checked before anything is
     * written.
     */
    public static Optional<BlockPos> placeMemorial(Level level, BlockPos clickedPos, Direction facing, TombstoneMemoryComponent memory) {
        if (largeMode()) {
            if (!canPlaceStructure(level, clickedPos, facing)) {
                return Optional.empty();
            }
            BlockState state = stateForPart(level, clickedPos, facing, TombstonePart.LOWER_LEFT);
            if (!level.setBlock(clickedPos, state, Block.UPDATE_ALL)) {
                return Optional.empty();
            }
            placeStructureParts(level, clickedPos, facing);
            // The memory is applied after the parts are placed, on the entity that setBlock
            // created at the master.
            if (level.getBlockEntity(clickedPos) instanceof DeathTombstoneBlockEntity tombstone) {
                tombstone.applyMemory(memory);
            }
            return Optional.of(clickedPos.immutable());
        }

        // Single-block mode checks only the clicked cell.
        if (!canReplaceForTombstone(level, clickedPos)) {
            return Optional.empty();
        }

        BlockState state = stateForPart(level, clickedPos, facing, TombstonePart.LOWER_LEFT);
        if (!level.setBlock(clickedPos, state, Block.UPDATE_ALL)) {
            return Optional.empty();
        }
        if (level.getBlockEntity(clickedPos) instanceof DeathTombstoneBlockEntity tombstone) {
            tombstone.applyMemory(memory);
        }
        return Optional.of(clickedPos.immutable());
    }

    /**
     * Same flow as the memory variant. A null photo leaves the tombstone with no photo data.
     */
    public static Optional<BlockPos> placeMemorial(Level level, BlockPos clickedPos, Direction facing, TombstonePhotoComponent photo) {
        if (largeMode()) {
            if (!canPlaceStructure(level, clickedPos, facing)) {
                return Optional.empty();
            }
            BlockState state = stateForPart(level, clickedPos, facing, TombstonePart.LOWER_LEFT);
            if (!level.setBlock(clickedPos, state, Block.UPDATE_ALL)) {
                return Optional.empty();
            }
            placeStructureParts(level, clickedPos, facing);
            if (photo != null && level.getBlockEntity(clickedPos) instanceof DeathTombstoneBlockEntity tombstone) {
                tombstone.applyPhoto(photo);
            }
            return Optional.of(clickedPos.immutable());
        }

        if (!canReplaceForTombstone(level, clickedPos)) {
            return Optional.empty();
        }

        BlockState state = stateForPart(level, clickedPos, facing, TombstonePart.LOWER_LEFT);
        if (!level.setBlock(clickedPos, state, Block.UPDATE_ALL)) {
            return Optional.empty();
        }
        if (photo != null && level.getBlockEntity(clickedPos) instanceof DeathTombstoneBlockEntity tombstone) {
            tombstone.applyPhoto(photo);
        }
        return Optional.of(clickedPos.immutable());
    }

    /**
     * Places a photo memorial and then tags its entity with the grave id. If placement fails, the
     * result is empty and the id is stored nowhere by this method.
     */
    public static Optional<BlockPos> placeGrave(
            Level level,
            BlockPos clickedPos,
            Direction facing,
            TombstonePhotoComponent photo,
            UUID graveId
    ) {
        Optional<BlockPos> masterPos = placeMemorial(level, clickedPos, facing, photo);
        if (masterPos.isPresent() && level.getBlockEntity(masterPos.get()) instanceof DeathTombstoneBlockEntity tombstone) {
            tombstone.setGraveId(graveId);
        }
        return masterPos;
    }

    /**
     * Does nothing when the block at masterPos is no longer a tombstone.
     */
    public static void removeGraveStructure(Level level, BlockPos masterPos) {
        BlockState state = level.getBlockState(masterPos);
        if (state.getBlock() instanceof DeathTombstoneBlock) {
            removeStructure(level, masterPos, state);
        }
    }

    public static Optional<BlockPos> findMasterPos(LevelReader level, BlockPos pos, BlockState state) {
        return masterPos(level, pos, state);
    }

    /**
     * In large mode, every part's cell, the master's included, must pass canReplaceForTombstone. A
     * single failing cell rejects the whole structure.
     */
    public static boolean canPlaceStructure(LevelAccessor level, BlockPos clickedPos, Direction facing) {
        if (!largeMode()) {
            return canReplaceForTombstone(level, clickedPos);
        }

        for (TombstonePart part : TombstonePart.values()) {
            if (!canReplaceForTombstone(level, clickedPos.offset(part.offset(facing)))) {
                return false;
            }
        }
        return true;
    }

    public static ItemStack stackFromMemory(TombstoneMemoryComponent memory) {
        ItemStack stack = ModItems.DEATH_TOMBSTONE.toStack();
        stack.set(ModDataComponents.TOMBSTONE_MEMORY.get(), memory);
        return stack;
    }

    public static ItemStack stackFromPhoto(TombstonePhotoComponent photo) {
        ItemStack stack = ModItems.DEATH_TOMBSTONE.toStack();
        stack.set(ModDataComponents.TOMBSTONE_PHOTO.get(), photo);
        return stack;
    }

    /**
     * Returns FAIL when no master resolves. On the client it returns success and changes nothing.
     * On the server it refuses a second photo with CONSUME and a message.
     */
    public static InteractionResult attachPhoto(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable Player player,
            ItemStack stack,
            MemorialPhotoComponent photo
    ) {
        Optional<BlockPos> master = masterPos(level, pos, state);
        if (master.isEmpty()) {
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide && level.getBlockEntity(master.get()) instanceof DeathTombstoneBlockEntity tombstone) {
            if (tombstone.hasPhoto()) {
                if (player != null) {
                    player.displayClientMessage(Component.translatable("message.funny_graveyards.tombstone_already_has_photo"), true);
                }
                return InteractionResult.CONSUME;
            }

            // The PNG file name is the photo id's string form followed by ".png". The stored
            // position is the master's, not the clicked part's.
            TombstonePhotoComponent tombstonePhoto = new TombstonePhotoComponent(
                    photo.photoId(),
                    photo.ownerUuid(),
                    photo.ownerName(),
                    photo.deathMessage(),
                    "UNKNOWN",
                    level.dimension().location().toString(),
                    master.get(),
                    photo.deathTimestamp(),
                    photo.photoId() + ".png",
                    photo.originalWidth(),
                    photo.originalHeight(),
                    photo.subjectScreenX(),
                    photo.subjectScreenY(),
                    true
            );
            // The grave is updated before the entity, so a refusal from GraveManager leaves the
            // tombstone unchanged and the item unconsumed.
            if (tombstone.getGraveId() != null && player instanceof ServerPlayer serverPlayer) {
                if (!GraveManager.attachPhotoToGrave(serverPlayer, tombstone.getGraveId(), tombstonePhoto)) {
                    return InteractionResult.FAIL;
                }
            }
            tombstone.applyPhoto(tombstonePhoto);

            // With the config on, a null player always consumes the item. Players with infinite
            // materials keep it.
            if (Config.consumePhotoWhenAttachedToTombstone && (player == null || !player.hasInfiniteMaterials())) {
                stack.shrink(1);
            }
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.funny_graveyards.photo_attached"), true);
            }
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static boolean largeMode() {
        // Large mode needs useLargeTombstone on and legacySingleBlockTombstone off. The legacy
        // flag wins if both are set.
        return Config.useLargeTombstone && !Config.legacySingleBlockTombstone;
    }

    /**
     * The checks run in order. The block-entity rule comes before the air check. Water passes
     * unless neverReplaceNonAir is on. Plants pass only when allowReplacePlants is on and they are
     * replaceable and don't block motion. For example, tall grass passes, but a solid block never
     * does.
     */
    private static boolean canReplaceForTombstone(LevelAccessor level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DeathTombstoneBlock) {
            return false;
        }
        if (Config.respectBlockEntityBlocks && state.hasBlockEntity()) {
            return false;
        }
        if (state.isAir()) {
            return true;
        }
        if (Config.neverReplaceNonAir) {
            return false;
        }
        if (state.getFluidState().is(FluidTags.WATER)) {
            return true;
        }
        return Config.allowReplacePlants && state.canBeReplaced() && !state.blocksMotion();
    }

    /**
     * Each non-master part is placed at its offset from the master, with waterlogging taken from
     * that part's own cell. Failed setBlock calls are not reported.
     */
    private static void placeStructureParts(Level level, BlockPos masterPos, Direction facing) {
        for (TombstonePart part : TombstonePart.values()) {
            if (part.isMaster()) {
                continue;
            }
            BlockPos partPos = masterPos.offset(part.offset(facing));
            level.setBlock(partPos, stateForPart(level, partPos, facing, part), Block.UPDATE_ALL);
        }
    }

    /**
     * Builds the state from the registered block, so the static helpers work without a block
     * instance.
     */
    private static BlockState stateForPart(LevelAccessor level, BlockPos pos, Direction facing, TombstonePart part) {
        return ModBlocks.DEATH_TOMBSTONE.get().defaultBlockState()
                .setValue(FACING, facing)
                .setValue(WATERLOGGED, level.getFluidState(pos).is(FluidTags.WATER))
                .setValue(PART, part);
    }

    /**
     * Computes the candidate master from the part and facing. It accepts the candidate only if it
     * holds a tombstone with the same facing and the LOWER_LEFT part, so a structure broken apart
     * or mixed with another tombstone resolves to empty.
     */
    private static Optional<BlockPos> masterPos(LevelReader level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof DeathTombstoneBlock)) {
            return Optional.empty();
        }

        Direction facing = state.getValue(FACING);
        TombstonePart part = state.getValue(PART);
        BlockPos masterPos = part.masterPos(pos, facing);
        BlockState masterState = level.getBlockState(masterPos);
        if (!(masterState.getBlock() instanceof DeathTombstoneBlock)
                || masterState.getValue(FACING) != facing
                || masterState.getValue(PART) != TombstonePart.LOWER_LEFT) {
            return Optional.empty();
        }
        return Optional.of(masterPos);
    }

    /**
     * When validation fails, this still uses the computed master position, so leftover parts of a
     * damaged structure get cleared. Facing comes from the master when it is still a tombstone.
     */
    private static void removeStructure(Level level, BlockPos pos, BlockState state) {
        Optional<BlockPos> resolvedMaster = masterPos(level, pos, state);
        BlockPos master = resolvedMaster.orElseGet(() -> state.getValue(PART).masterPos(pos, state.getValue(FACING)));
        Direction facing = state.getValue(FACING);
        BlockState masterState = level.getBlockState(master);
        if (masterState.getBlock() instanceof DeathTombstoneBlock) {
            facing = masterState.getValue(FACING);
        }
        for (TombstonePart part : TombstonePart.values()) {
            BlockPos partPos = master.offset(part.offset(facing));
            BlockState partState = level.getBlockState(partPos);
            // Only tombstones with a matching facing are removed, so a neighbouring tombstone
            // turned another way is left alone.
            if (partState.getBlock() instanceof DeathTombstoneBlock && partState.getValue(FACING) == facing) {
                level.removeBlock(partPos, false);
            }
        }
    }

    /**
     * The given entity is preferred, which is the master's own when the master was broken. For any
     * other part, the entity is looked up at the resolved master.
     */
    private static Optional<ItemStack> createMemoryStack(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof DeathTombstoneBlockEntity tombstone) {
            return createMemoryStack(tombstone);
        }
        return masterPos(level, pos, state).flatMap(masterPos -> createMemoryStack(level, masterPos));
    }

    private static Optional<ItemStack> createMemoryStack(Level level, BlockPos pos) {
        return createMemoryStack(level.getBlockEntity(pos));
    }

    private static Optional<ItemStack> createMemoryStack(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof DeathTombstoneBlockEntity tombstone) {
            return createMemoryStack(tombstone);
        }
        return Optional.empty();
    }

    /**
     * A photo takes precedence over a memory. The result is empty when the entity holds neither.
     */
    private static Optional<ItemStack> createMemoryStack(DeathTombstoneBlockEntity tombstone) {
        Optional<ItemStack> photo = tombstone.photo().map(DeathTombstoneBlock::stackFromPhoto);
        return photo.isPresent() ? photo : tombstone.memory().map(DeathTombstoneBlock::stackFromMemory);
    }
}
