// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = blockItem("air", Blocks.AIR);
    public static final Item STONE = blockItem("stone", Blocks.STONE);
    public static final Item DIRT = blockItem("dirt", Blocks.DIRT);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    /**
     * These are plain items here, while in the game the armor pieces, the shield and the sword are
     * their own classes with durability and attribute components.
     */
    public static final Item DIAMOND_HELMET = worn("diamond_helmet", EquipmentSlot.HEAD);
    public static final Item DIAMOND_CHESTPLATE = worn("diamond_chestplate", EquipmentSlot.CHEST);
    public static final Item DIAMOND_LEGGINGS = worn("diamond_leggings", EquipmentSlot.LEGS);
    public static final Item DIAMOND_BOOTS = worn("diamond_boots", EquipmentSlot.FEET);
    public static final Item SHIELD = worn("shield", EquipmentSlot.OFFHAND);
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    private static Item blockItem(String id, Block block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }

    private static Item worn(String id, EquipmentSlot slot) {
        return register(id, new Item(new Item.Properties().stacksTo(1).equipment(slot)));
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), item);
    }
}
