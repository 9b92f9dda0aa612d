/*
 * Checks that, once the host has started the mod, its content and hooks are in place. It looks up
 * the tombstone block and block entity, the photo entity, the grave menu, three items and four
 * data components by id in the mod's namespace. It also counts the mod's network payloads and
 * looks for a root command under the mod id. It checks that the tombstone item is in the
 * functional blocks creative tab and that both config files exist on disk.
 */
package com.dorberio.funny_graveyards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.net.Payloads;

class ModStartTest extends HostTestSupport {
    /**
     * Builds every lookup id in the mod's namespace, so a vanilla entry with the same path can
     * never satisfy a check.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Funny_graveyards.MODID, path);
    }

    @Test
    void modLoadsWithItsRegistrationsPayloadsCommandsAndConfigs() {
        assertNotNull(BuiltInRegistries.BLOCK.get(id("death_tombstone")));
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("death_tombstone")));
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.get(id("memorial_photo")));
        assertNotNull(BuiltInRegistries.MENU.get(id("grave_inventory")));
        for (String item : new String[]{"death_tombstone", "memorial_photo", "grave_recovery_key"}) {
            // The path is passed as the assertion message, so a failure names the item that is
            // missing.
            assertNotNull(BuiltInRegistries.ITEM.get(id(item)), item);
        }
        for (String component : new String[]{"tombstone_memory", "tombstone_photo", "memorial_photo", "grave_key"}) {
            assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.get(id(component)), component);
        }
        // Only payload ids whose namespace is the mod id are counted, so payloads from other
        // namespaces leave the total alone. Adding or removing one of the mod's payloads means
        // changing 23.
        assertEquals(23, Payloads.ids().stream().filter(payload -> payload.getNamespace().equals(Funny_graveyards.MODID)).count());
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild(Funny_graveyards.MODID));
        // Compares by identity with the registered tombstone item, so any other item in the tab
        // does not match.
        assertTrue(host.creativeTabContents(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream()
                .map(ItemStack::getItem).anyMatch(item -> item == BuiltInRegistries.ITEM.get(id("death_tombstone"))));
        // Both files are looked up under gameDir/config, so the test fails if start-up did not
        // write them to disk.
        assertTrue(Files.exists(gameDir.resolve("config/funny_graveyards-common.toml")));
        assertTrue(Files.exists(gameDir.resolve("config/funny_graveyards-client.toml")));
    }
}
