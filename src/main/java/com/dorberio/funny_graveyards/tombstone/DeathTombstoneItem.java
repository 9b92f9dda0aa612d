package com.dorberio.funny_graveyards.tombstone;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * Places the tombstone block. The block reads the photo or memory component from the stack when it
 * is placed.
 */
public class DeathTombstoneItem extends BlockItem {
    public DeathTombstoneItem(Block block, Properties properties) {
        super(block, properties);
    }
}
