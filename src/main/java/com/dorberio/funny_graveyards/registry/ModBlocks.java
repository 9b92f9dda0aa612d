/*
 * Declares the death tombstone block and its properties in a deferred register, which register
 * attaches to the mod event bus.
 */
package com.dorberio.funny_graveyards.registry;

import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("funny_graveyards");

    /**
     * Hardness 3.5 and blast resistance 7.0, with deepslate color and sound. noOcclusion keeps
     * neighboring faces rendered behind its shape, and noLootTable means breaking it drops nothing
     * from a loot table.
     */
    public static final DeferredBlock<DeathTombstoneBlock> DEATH_TOMBSTONE = BLOCKS.registerBlock(
            "death_tombstone",
            DeathTombstoneBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE)
                    .strength(3.5f, 7.0f)
                    .sound(SoundType.DEEPSLATE)
                    .noOcclusion()
                    .noLootTable()
    );

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
