/*
 * Registers the block entity type for the death tombstone under the mod namespace. The deferred
 * register must be attached to the mod event bus through register before registration runs.
 */
package com.dorberio.funny_graveyards.registry;

import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "funny_graveyards");

    /**
     * The type is valid only on the DEATH_TOMBSTONE block. The block is looked up inside the
     * supplier so it resolves after blocks are registered, and build(null) passes no data fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DeathTombstoneBlockEntity>> DEATH_TOMBSTONE =
            BLOCK_ENTITIES.register("death_tombstone",
                    () -> BlockEntityType.Builder.of(DeathTombstoneBlockEntity::new, ModBlocks.DEATH_TOMBSTONE.get()).build(null)
            );

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
