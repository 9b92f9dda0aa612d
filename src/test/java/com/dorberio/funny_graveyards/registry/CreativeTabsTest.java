/*
 * Checks that the mod's own creative tab, keyed funny_graveyards:funny_graveyards, lists exactly
 * the tombstone, memorial photo and recovery key in that order, and that the vanilla
 * functional-blocks tab also contains all three.
 */
package com.dorberio.funny_graveyards.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.HostTestSupport;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class CreativeTabsTest extends HostTestSupport {
    @Test
    void theModsTabAndTheFunctionalBlocksTabHoldTheTombstonePhotoAndKey() {
        List<Item> items = List.of(ModItems.DEATH_TOMBSTONE.get(), ModItems.MEMORIAL_PHOTO.get(), ModItems.GRAVE_RECOVERY_KEY.get());
        var tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("funny_graveyards", "funny_graveyards"));
        // List equality fails on any extra item, any missing item or a different order.
        assertEquals(items, host.creativeTabContents(tab).stream().map(ItemStack::getItem).toList());
        // containsAll ignores order and the tab's other entries.
        assertTrue(host.creativeTabContents(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream().map(ItemStack::getItem).toList().containsAll(items));
    }
}
