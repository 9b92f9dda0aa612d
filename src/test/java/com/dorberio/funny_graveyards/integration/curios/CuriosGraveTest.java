/*
 * Tests the Curios integration for graves. The system property is set before any test and the
 * bootstrap is re-run before each one. dieWearing puts 2 diamonds in ring slot 1 and an iron ingot
 * in necklace slot 0, then kills the player without respawning. The tests check that worn curios
 * are saved as CURIOS entries with their slot type and index, and that they appear in the grave
 * menu's external section. They then check that redeeming the key or using Take All returns them
 * to their slots. With the config flag off, the same items are recorded as normal death drops
 * instead.
 */
package com.dorberio.funny_graveyards.integration.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProviders;
import com.dorberio.funny_graveyards.client.screen.RecoveryKeyScreen;
import com.dorberio.funny_graveyards.grave.GraveInventoryMenu;
import com.dorberio.funny_graveyards.grave.GraveRecord;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.grave.GraveStatus;
import com.dorberio.funny_graveyards.integration.ExternalInventoryIntegrationBootstrap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;
import standin.client.ClientHost;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

class CuriosGraveTest extends HostTestSupport {
    @BeforeAll
    static void curiosInstalled() {
        System.setProperty("standin.curios", "true");
    }

    @AfterAll
    static void curiosRemoved() {
        System.clearProperty("standin.curios");
    }

    // The mod's constructor runs this once per JVM, perhaps at a start without curios.
    @BeforeEach
    void bootstrap() {
        ExternalInventoryIntegrationBootstrap.bootstrap();
    }

    private static IDynamicStackHandler slots(ServerPlayer player, String type) {
        return CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().get(type).getStacks();
    }

    private GraveRecord dieWearing(ServerPlayer player) {
        // Uses ring index 1, so the expected entry "ring:1" checks that the original slot index is
        // recorded.
        slots(player, "ring").setStackInSlot(1, new ItemStack(Items.DIAMOND, 2));
        slots(player, "necklace").setStackInSlot(0, new ItemStack(Items.IRON_INGOT));
        Game.kill(player, new DamageSource(new DamageType("fall")));
        return GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
    }

    private static List<String> entries(GraveRecord record) {
        // Formats each entry as source, provider, slot type:index and count, for example "CURIOS
        // funny_graveyards:curios ring:1 2".
        return record.itemEntries().stream().map(e -> e.source() + " " + e.providerId() + " " + e.slotType() + ":" + e.slotIndex()
                + " " + e.stack().getCount()).toList();
    }

    private static GraveInventoryMenu openGrave(ServerPlayer player, GraveRecord record) {
        // Moves the selection off slot 0, where the respawn key sits, so the use reaches the grave
        // block instead of opening the key screen.
        player.getInventory().selected = 8;
        Game.useItemOn(player, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        return assertInstanceOf(GraveInventoryMenu.class, Minecraft.getInstance().player.containerMenu);
    }

    @Test
    void curiosGoIntoTheGraveShowInItsExternalSectionAndReturnToTheirSlotsOnRedeem() {
        assertTrue(GraveInventoryProviders.activeProviders().stream().anyMatch(CuriosGraveInventoryProvider.class::isInstance));
        ServerPlayer player = Game.join("Wearer");
        GraveRecord record = dieWearing(player);
        assertEquals(List.of("CURIOS funny_graveyards:curios ring:1 2", "CURIOS funny_graveyards:curios necklace:0 1"), entries(record));
        assertTrue(slots(player, "ring").getStackInSlot(1).isEmpty() && slots(player, "necklace").getStackInSlot(0).isEmpty());

        ServerPlayer now = Game.respawn(player);
        GraveInventoryMenu menu = openGrave(now, record);
        // The two curios fill the external section in entry order, at menu slots 41 and 42.
        assertEquals(2, menu.externalItemCount());
        assertEquals(Items.DIAMOND, menu.getSlot(41).getItem().getItem());
        assertEquals(Items.IRON_INGOT, menu.getSlot(42).getItem().getItem());
        now.closeContainer();

        now.getInventory().selected = 0;
        Game.useItem(now, InteractionHand.MAIN_HAND);
        Game.tick(2);
        assertInstanceOf(RecoveryKeyScreen.class, Minecraft.getInstance().screen);
        // Clicks a fixed screen point, which must fall on the Recover button; the claimed status
        // checked next confirms it did.
        ClientHost.click(150, 170);
        Game.tick(2);
        assertEquals(GraveStatus.CLAIMED, record.status());
        assertEquals(2, slots(now, "ring").getStackInSlot(1).getCount());
        assertEquals(Items.IRON_INGOT, slots(now, "necklace").getStackInSlot(0).getItem());
    }

    @Test
    void takeAllRefillsFreeCurioSlotsGivesTheRestAndKeptCuriosStayOnThePlayer() {
        // The ender pearl is registered with ALWAYS_KEEP, so it stays in ring slot 0 through death
        // and the grave holds only the other 2 entries.
        CuriosApi.registerCurio(Items.ENDER_PEARL, new ICurio() {
            @Override public ItemStack getStack() { return new ItemStack(Items.ENDER_PEARL); }
            @Override public DropRule getDropRule(SlotContext slot, DamageSource source, boolean hit) { return DropRule.ALWAYS_KEEP; }
        });
        ServerPlayer player = Game.join("Wearer");
        slots(player, "ring").setStackInSlot(0, new ItemStack(Items.ENDER_PEARL));
        GraveRecord record = dieWearing(player);
        assertEquals(2, record.itemEntries().size());
        ServerPlayer now = Game.respawn(player);
        assertEquals(Items.ENDER_PEARL, slots(now, "ring").getStackInSlot(0).getItem());
        // The apple occupies ring slot 1, the diamonds' original slot. Take All therefore leaves
        // the apple in place, returns the iron ingot to its free necklace slot and puts the 2
        // diamonds in the main inventory.
        slots(now, "ring").setStackInSlot(1, new ItemStack(Items.APPLE));

        GraveInventoryMenu menu = openGrave(now, record);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, GraveInventoryMenu.BUTTON_TAKE_ALL);
        assertTrue(record.itemEntries().isEmpty());
        assertEquals(Items.APPLE, slots(now, "ring").getStackInSlot(1).getItem());
        assertEquals(Items.IRON_INGOT, slots(now, "necklace").getStackInSlot(0).getItem());
        assertEquals(2, now.getInventory().items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
    }

    @Test
    void withTheIntegrationOffCuriosDropAsUsual() {
        // With the integration off, both entries come from the normal drop path: source
        // NORMAL_DEATH_DROP, provider vanilla and index -1.
        Config.enableCuriosIntegration = false;
        ServerPlayer player = Game.join("Wearer");
        GraveRecord record = dieWearing(player);
        assertEquals(List.of("NORMAL_DEATH_DROP vanilla death_drop:-1 2", "NORMAL_DEATH_DROP vanilla death_drop:-1 1"), entries(record));
        assertTrue(slots(player, "ring").getStackInSlot(1).isEmpty());
    }
}
