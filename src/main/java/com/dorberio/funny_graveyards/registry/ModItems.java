/*
 * Registers the tombstone, memorial photo and grave recovery key items, each limited to a stack of
 * 1; register attaches them to the mod event bus.
 */
package com.dorberio.funny_graveyards.registry;

import com.dorberio.funny_graveyards.grave.GraveRecoveryKeyItem;
import com.dorberio.funny_graveyards.photo.MemorialPhotoItem;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("funny_graveyards");

    /**
     * The item is bound to the tombstone block, fetched inside the supplier because blocks are
     * registered before items.
     */
    public static final DeferredItem<DeathTombstoneItem> DEATH_TOMBSTONE = ITEMS.register("death_tombstone",
            () -> new DeathTombstoneItem(ModBlocks.DEATH_TOMBSTONE.get(), new Item.Properties().stacksTo(1)));

    public static final DeferredItem<MemorialPhotoItem> MEMORIAL_PHOTO = ITEMS.register("memorial_photo",
            () -> new MemorialPhotoItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<GraveRecoveryKeyItem> GRAVE_RECOVERY_KEY = ITEMS.register("grave_recovery_key",
            () -> new GraveRecoveryKeyItem(new Item.Properties().stacksTo(1)));

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
