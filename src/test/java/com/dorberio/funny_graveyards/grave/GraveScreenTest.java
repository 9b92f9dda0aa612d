/*
 * Drives the grave inventory screen through simulated client input (clicks, keys and scrolling)
 * after a death. It covers the synced menu data, taking, throwing and swapping stacks, a partly
 * fitting shift-click, take-all, photo extraction, the access toggle, a disabled GUI, stale views
 * that reload and paging for overflowing loot and an external provider. ownerAfterDeath() sets the
 * shared record field that open() and graveCount() read, so each test calls it first, either
 * directly or through ownerAtOpenGrave(). at() turns a menu slot into screen pixels around the
 * centred panel.
 */
package com.dorberio.funny_graveyards.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProvider;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProviders;
import com.dorberio.funny_graveyards.client.screen.GraveInventoryScreen;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Game;
import standin.client.ClientHost;

class GraveScreenTest extends HostTestSupport {
    private static final Component DENIED = Component.translatable("message.funny_graveyards.grave_access_denied");
    /**
     * The live record of the grave under test; assertions read it after server actions and so see
     * their effects.
     */
    private GraveRecord record;

    /** Alex dies holding what fill gives him and respawns. */
    private ServerPlayer ownerAfterDeath(Consumer<ServerPlayer> fill) {
        ServerPlayer player = Game.join("Alex");
        fill.accept(player);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        // The newest grave for this owner, which is the one the death just made.
        record = GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
        // Respawning yields a new player object, which callers must use from here on.
        return Game.respawn(player);
    }

    private ServerPlayer ownerAtOpenGrave(Consumer<ServerPlayer> fill) {
        return open(ownerAfterDeath(fill));
    }

    /** Right-click on the tombstone, then a tick so the screen sees the synced data. */
    private ServerPlayer open(ServerPlayer player) {
        Game.useItemOn(player, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        Game.tick(1);
        return player;
    }

    private static void fillInventory(ServerPlayer player) {
        // Covers the 36 main inventory slots, hotbar included, with full stacks of dirt.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
        }
    }

    private static GraveInventoryScreen screen() {
        // Fails the test unless the client is showing the grave screen.
        return assertInstanceOf(GraveInventoryScreen.class, Minecraft.getInstance().screen);
    }

    /** Clicks the screen's n-th widget (0 take all, 1 extract photo, 2 access). */
    private static void press(int widget) {
        AbstractWidget button = screen().children().get(widget);
        // Clicks the widget's centre.
        ClientHost.click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
    }

    /** The middle of the n-th slot in screen coordinates: the 294x235 panel is centred. */
    private static double[] at(int slot) {
        Slot shown = screen().getMenu().getSlot(slot);
        // The panel's left edge is (width - 294) / 2 in integer division, and +8 reaches the
        // middle of a 16-pixel slot; for example, width 480 and slot x 8 give 93 + 8 + 8 = 109.
        return new double[] {(screen().width - 294) / 2 + shown.x + 8, (screen().height - 235) / 2 + shown.y + 8};
    }

    /** Left click on the n-th slot, with Shift held when shift. */
    private static void click(int slot, boolean shift) {
        ClientHost.holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
        ClientHost.click(at(slot)[0], at(slot)[1]);
        // Shift is released again so that later clicks are plain.
        ClientHost.holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    /** The mouse over the n-th slot, a frame so the screen sees it hovered, then the key. */
    private static void key(int slot, int glfwKey) {
        ClientHost.moveMouse(at(slot)[0], at(slot)[1]);
        // The frame makes the screen register the hovered slot before the key arrives.
        ClientHost.frame(null);
        ClientHost.pressKey(glfwKey);
    }

    private static int count(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        // Sums over the whole container, armour and offhand included.
        return IntStream.range(0, inventory.getContainerSize()).map(slot -> inventory.getItem(slot).is(item) ? inventory.getItem(slot).getCount() : 0).sum();
    }

    private int graveCount(Item item) {
        // Counts what is still stored in the grave record, not what the view shows.
        return record.itemEntries().stream().filter(entry -> entry.stack().is(item)).mapToInt(entry -> entry.stack().getCount()).sum();
    }

    @Test
    void ownerOpensTheScreenAndTakesThrowsAndSwapsStacksByClicksAndKeys() {
        ServerPlayer player = ownerAtOpenGrave(p -> {
            p.getInventory().add(new ItemStack(Items.DIAMOND, 10));
            p.getInventory().add(new ItemStack(Items.APPLE, 5));
            p.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            p.giveExperiencePoints(30);
        });
        GraveInventoryMenu shown = screen().getMenu();
        assertEquals(record.graveId(), shown.graveId());
        assertEquals("Alex", shown.ownerName());
        assertEquals("minecraft:overworld", shown.dimension());
        assertEquals(record.gravePosition(), shown.gravePosition());
        assertEquals(30, shown.storedExperience());
        assertEquals(1, shown.equipmentItemCount());
        // Menu slot 36 is the first equipment slot, and slot 0 the first loot slot.
        assertTrue(shown.getSlot(36).getItem().is(Items.DIAMOND_HELMET));
        assertTrue(shown.getSlot(0).getItem().is(Items.DIAMOND));
        // The apple must appear among the items the frame drew.
        assertTrue(ClientHost.frame(null).drawn.stream().anyMatch(drawn -> drawn instanceof GuiGraphics.Item item && item.stack().is(Items.APPLE)));

        // Q over slot 2 throws a single iron ingot: 2 stay in the grave and one item entity
        // appears.
        key(2, GLFW.GLFW_KEY_Q);
        assertEquals(2, graveCount(Items.IRON_INGOT));
        assertEquals(1, level.entities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().is(Items.IRON_INGOT)).count());

        click(1, false);
        // The apples picked up from slot 1 are put down in an empty player slot.
        click(60, false); // a free slot of the player's inventory
        assertEquals(5, count(player, Items.APPLE));
        assertEquals(0, graveCount(Items.APPLE));

        click(0, true);
        assertEquals(10, count(player, Items.DIAMOND));
        assertEquals(0, graveCount(Items.DIAMOND));
        // After the diamonds leave, the iron ingots move up into slot 0.
        assertTrue(shown.getSlot(0).getItem().is(Items.IRON_INGOT));

        // Key 2 swaps the hovered helmet with hotbar index 1.
        key(36, GLFW.GLFW_KEY_2); // hotbar slot 0 holds the recovery key
        assertTrue(player.getInventory().getItem(1).is(Items.DIAMOND_HELMET));
        assertEquals(0, shown.equipmentItemCount());
        // Only the 2 iron ingots are left in the grave.
        assertEquals(2, shown.totalItemCount());
    }

    @Test
    void shiftClickThatPartlyFitsTakesOnlyThatPartFromTheRecord() {
        ServerPlayer player = ownerAtOpenGrave(p -> p.getInventory().add(new ItemStack(Items.DIAMOND, 10)));
        fillInventory(player);
        // 60 diamonds in slot 0 and dirt everywhere else leave room for just 4 more, so 6 stay in
        // the grave.
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 60));
        click(0, true);
        assertEquals(64, count(player, Items.DIAMOND));
        assertEquals(6, graveCount(Items.DIAMOND));
        assertEquals(6, screen().getMenu().getSlot(0).getItem().getCount());
    }

    @Test
    void takeAllGivesEveryStackAndTheExperience() {
        ServerPlayer player = ownerAtOpenGrave(p -> {
            p.getInventory().add(new ItemStack(Items.DIAMOND, 10));
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            p.giveExperiencePoints(30);
        });
        // Taken before take-all so the 30 stored points can be checked as a difference.
        int experience = player.totalExperience;
        press(0);
        assertEquals(10, count(player, Items.DIAMOND));
        assertEquals(1, count(player, Items.DIAMOND_HELMET));
        assertEquals(experience + 30, player.totalExperience);
        assertTrue(record.itemEntries().isEmpty());
        assertEquals(0, record.storedExperiencePoints());
        assertEquals(0, screen().getMenu().totalItemCount());
        assertEquals(0, screen().getMenu().storedExperience());
    }

    @Test
    void extractPhotoGivesTheMemorialPhotoUnlessTheInventoryIsFull() {
        ServerPlayer player = ownerAfterDeath(p -> p.getInventory().add(new ItemStack(Items.APPLE)));
        UUID photoId = record.photoId();
        // The upload flow's server entry once the photo file is stored.
        GraveManager.acceptPhoto(player, record.graveId(), photoId, photoId + ".png", 192, 256, 0.5, 0.4);
        DeathTombstoneBlockEntity tombstone = (DeathTombstoneBlockEntity) level.getBlockEntity(record.gravePosition());
        assertTrue(tombstone.hasPhoto());
        open(player);
        // The menu syncs the photo state as a number: 2 while the photo is available and 3 once it
        // is extracted.
        assertEquals(2, screen().getMenu().photoState());

        fillInventory(player);
        press(1);
        // With a full inventory the photo stays in the grave and the owner is told why.
        assertTrue(player.receivedMessages.contains(Component.translatable("message.funny_graveyards.inventory_full")));
        assertEquals(GravePhotoState.AVAILABLE, record.photoState());

        // Frees slot 5, which is where the photo lands.
        player.getInventory().setItem(5, ItemStack.EMPTY);
        press(1);
        ItemStack photo = player.getInventory().getItem(5);
        assertTrue(photo.is(ModItems.MEMORIAL_PHOTO.get()));
        assertEquals(photoId, photo.get(ModDataComponents.MEMORIAL_PHOTO.get()).photoId());
        assertEquals(GravePhotoState.EXTRACTED, record.photoState());
        assertFalse(tombstone.hasPhoto());
        assertEquals(3, screen().getMenu().photoState());
    }

    @Test
    void ownerTogglesWhoMayLootAndStrangersAreThenRefused() {
        // With the policy enforced, the owner's preference decides who may loot.
        Config.enforceGraveAccessPolicy = true;
        ServerPlayer owner = ownerAtOpenGrave(p -> p.getInventory().add(new ItemStack(Items.APPLE)));
        assertTrue(screen().getMenu().allowsOtherPlayers());
        assertTrue(screen().getMenu().canEditAccess());
        ServerPlayer stranger = open(Game.join("Steve"));
        GraveInventoryMenu strangerMenu = assertInstanceOf(GraveInventoryMenu.class, stranger.containerMenu);
        assertFalse(strangerMenu.canEditAccess());
        // Only the owner may switch it.
        assertFalse(strangerMenu.clickMenuButton(stranger, GraveInventoryMenu.BUTTON_TOGGLE_ACCESS));
        assertTrue(record.ownerAllowsOtherPlayers());
        // Closed before the owner's toggle, so the stranger's later open is a fresh attempt.
        stranger.closeContainer();

        // Widget 2 is the access toggle.
        press(2);
        assertFalse(record.ownerAllowsOtherPlayers());
        assertFalse(screen().getMenu().allowsOtherPlayers());
        assertTrue(owner.receivedMessages.contains(Component.translatable("message.funny_graveyards.access_preference_applied")));
        open(stranger);
        assertTrue(stranger.receivedMessages.contains(DENIED));
        // The refused stranger stays in their own inventory menu.
        assertSame(stranger.inventoryMenu, stranger.containerMenu);
    }

    @Test
    void switchedOffGuiRefusesToOpen() {
        // With the GUI off, even the owner is refused and no screen opens.
        Config.enableGraveGui = false;
        ServerPlayer player = ownerAtOpenGrave(p -> p.getInventory().add(new ItemStack(Items.APPLE)));
        assertTrue(player.receivedMessages.contains(DENIED));
        assertSame(player.inventoryMenu, player.containerMenu);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void clicksOnAStaleViewReloadInsteadOfActing() {
        ServerPlayer owner = ownerAtOpenGrave(p -> {
            p.getInventory().add(new ItemStack(Items.DIAMOND, 10));
            p.getInventory().add(new ItemStack(Items.APPLE, 5));
            p.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
        });
        GraveInventoryMenu shown = screen().getMenu();
        // Steve loots the same grave, so Alex's view goes stale.
        ServerPlayer other = open(Game.join("Steve"));
        // The other player shift-clicks the diamonds out, while the owner's view still shows the
        // apples in slot 1.
        other.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, other);
        assertTrue(shown.getSlot(1).getItem().is(Items.APPLE));

        // A click on the stale view picks nothing up and reloads the view, which then holds the 5
        // apples and 3 iron ingots.
        click(1, false);
        assertTrue(shown.getCarried().isEmpty());
        assertEquals(5, graveCount(Items.APPLE));
        assertTrue(shown.getSlot(1).getItem().is(Items.IRON_INGOT));
        assertEquals(8, shown.totalItemCount());

        other.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, other);
        // The apples are gone too, so the first take-all on the stale view only reloads it and
        // leaves the iron; the second one takes it.
        press(0);
        assertEquals(0, count(owner, Items.IRON_INGOT));
        assertEquals(3, graveCount(Items.IRON_INGOT));
        assertEquals(3, shown.totalItemCount());
        press(0);
        assertEquals(3, count(owner, Items.IRON_INGOT));
    }

    @Test
    void scrollButtonsPageTheLootAndExternalSections() {
        // Another mod's extra death drops (loot) and another mod's inventory (external section).
        Consumer<LivingDropsEvent> extraDrops = event -> {
            // 37 extra drops overflow the loot view by one row, giving a maximum scroll of 1.
            for (int i = 0; i < 37; i++) {
                event.getDrops().add(new ItemEntity(level, 0, 0, 0, new ItemStack(Items.DIAMOND_SWORD)));
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDropsEvent.class, extraDrops);
        GraveInventoryProviders.register(BACKPACK);
        // The provider reports itself available only during this death, and the flag is reset in
        // finally along with the drop listener.
        backpack = true;
        try {
            ownerAtOpenGrave(p -> {
            });
        } finally {
            backpack = false;
            NeoForge.EVENT_BUS.unregister(extraDrops);
        }
        GraveInventoryMenu shown = screen().getMenu();
        assertEquals(1, shown.maxScrollRow());
        assertEquals(1, shown.maxExternalScrollRow());
        assertFalse(shown.getSlot(28).getItem().isEmpty());
        // The external section starts at menu slot 41.
        assertFalse(shown.getSlot(41 + 13).getItem().isEmpty());
        AbstractWidget loot = screen().children().get(3);
        AbstractWidget external = screen().children().get(4);

        // Scrolls down by one over points to the left of each section's widget, inside that
        // section.
        ClientHost.scroll(loot.getX() - 100, loot.getY() + 10, -1);
        ClientHost.scroll(external.getX() - 30, external.getY() + 10, -1);
        assertEquals(1, shown.scrollRow());
        assertEquals(1, shown.externalScrollRow());
        assertFalse(shown.getSlot(27).getItem().isEmpty());
        assertTrue(shown.getSlot(28).getItem().isEmpty());
        // After one row of scrolling, the last filled slot moves from offset 13 to offset 12.
        assertFalse(shown.getSlot(41 + 12).getItem().isEmpty());
        assertTrue(shown.getSlot(41 + 13).getItem().isEmpty());

        // The up buttons are sent as menu button clicks from the client.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(shown.containerId, GraveInventoryMenu.BUTTON_SCROLL_UP);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(shown.containerId, GraveInventoryMenu.BUTTON_EXTERNAL_SCROLL_UP);
        assertEquals(0, shown.scrollRow());
        assertEquals(0, shown.externalScrollRow());
        assertFalse(shown.getSlot(28).getItem().isEmpty());
    }

    /**
     * Read by the provider's isAvailable, so it contributes entries only while this is set.
     */
    private static boolean backpack;
    private static final GraveInventoryProvider BACKPACK = new GraveInventoryProvider() {
        @Override
        public ResourceLocation providerId() {
            return ResourceLocation.fromNamespaceAndPath("grave_screen_test", "backpack");
        }

        @Override
        public boolean isAvailable() {
            return backpack;
        }

        @Override
        public Collection<GraveItemEntry> collectForDeath(ServerPlayer player, DeathContext context) {
            // Sixteen diamond swords from the external provider, each with its own index.
            return IntStream.range(0, 16).mapToObj(i -> new GraveItemEntry(new ItemStack(Items.DIAMOND_SWORD),
                    GraveItemSource.EXTERNAL_PROVIDER, providerId().toString(), "backpack", i, i)).toList();
        }

        @Override
        public void commitRemoval(ServerPlayer player, Collection<GraveItemEntry> collected) {
        }

        @Override
        public RestoreResult restoreEntries(ServerPlayer player, Collection<GraveItemEntry> entries) {
            return new RestoreResult(List.of(), List.copyOf(entries));
        }
    };
}
