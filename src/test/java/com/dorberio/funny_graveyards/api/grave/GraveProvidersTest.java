/*
 * Exercises the grave API's extension points with providers registered from outside the mod. One
 * inventory provider collects apples but throws when asked to commit their removal. A party
 * provider treats the UUIDs in a shared set as one party. Two pocket providers are used for
 * redemption: one restores its stack, the other throws. Each test joins a player through Game,
 * kills it with fall damage and reads that owner's newest grave record from GraveSavedData. It
 * then checks which entries the grave kept or who may open it.
 */
package com.dorberio.funny_graveyards.api.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.grave.GraveInventoryMenu;
import com.dorberio.funny_graveyards.grave.GraveKeyComponent;
import com.dorberio.funny_graveyards.grave.GraveItemEntry;
import com.dorberio.funny_graveyards.grave.GraveItemSource;
import com.dorberio.funny_graveyards.grave.GraveRecord;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.grave.GraveStatus;
import com.dorberio.funny_graveyards.network.RedeemGraveKeyC2SPayload;
import com.dorberio.funny_graveyards.registry.ModDataComponents;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Game;

// Providers registered as another mod does; they stay registered for the JVM, so they act only while `active`.
class GraveProvidersTest extends HostTestSupport {
    /**
     * Gates the backpack and party providers. Being volatile, any thread reading it sees the
     * latest write.
     */
    private static volatile boolean active;
    /**
     * Gates both pocket providers, separately from active, so the redemption test does not pull in
     * the throwing backpack.
     */
    private static volatile boolean restoring;
    /**
     * Starts empty, so no two players share a party until a test assigns it. deactivate leaves it
     * alone; the party provider is gated by active instead.
     */
    private static Set<UUID> party = Set.of();

    @BeforeAll
    static void register() {
        // Offers four apples at death and always throws from commitRemoval. On restore it returns
        // every entry in the second list and none in the first, the reverse of a pocket that
        // succeeds.
        GraveInventoryProviders.register(new GraveInventoryProvider() {
            @Override public ResourceLocation providerId() { return ResourceLocation.fromNamespaceAndPath("othermod", "backpack"); }
            @Override public boolean isAvailable() { return active; }

            @Override public Collection<GraveItemEntry> collectForDeath(ServerPlayer player, DeathContext context) {
                return List.of(new GraveItemEntry(new ItemStack(Items.APPLE, 4), GraveItemSource.EXTERNAL_PROVIDER, "othermod:backpack", "pack", 0, 0));
            }
            @Override public void commitRemoval(ServerPlayer player, Collection<GraveItemEntry> collected) {
                throw new IllegalStateException("backpack locked");
            }
            @Override public RestoreResult restoreEntries(ServerPlayer player, Collection<GraveItemEntry> entries) {
                return new RestoreResult(List.of(), List.copyOf(entries));
            }
        });
        GravePartyAccessProviders.register(new GravePartyAccessProvider() {
            @Override public ResourceLocation providerId() { return ResourceLocation.fromNamespaceAndPath("othermod", "party"); }
            @Override public boolean isAvailable() { return active; }
            // True only when both UUIDs are in the set, so any player outside it is refused even
            // when paired with a member.
            @Override public boolean areInSameParty(UUID first, UUID second) { return party.contains(first) && party.contains(second); }
        });
        // The pouch keeps iron ingots and restores them; the safe keeps ender pearls and throws on
        // restore.
        GraveInventoryProviders.register(pocket("pouch", Items.IRON_INGOT, false));
        GraveInventoryProviders.register(pocket("safe", Items.ENDER_PEARL, true));
    }

    // Keeps three of the item in a pocket of its own while `restoring`; one whose restore fails throws.
    private static GraveInventoryProvider pocket(String path, Item item, boolean restoreFails) {
        return new GraveInventoryProvider() {
            @Override public ResourceLocation providerId() { return ResourceLocation.fromNamespaceAndPath("othermod", path); }
            @Override public boolean isAvailable() { return restoring; }

            @Override public Collection<GraveItemEntry> collectForDeath(ServerPlayer player, DeathContext context) {
                return List.of(new GraveItemEntry(new ItemStack(item, 3), GraveItemSource.EXTERNAL_PROVIDER, "othermod:" + path, path, 0, 0));
            }
            @Override public void commitRemoval(ServerPlayer player, Collection<GraveItemEntry> collected) {
            }
            @Override public RestoreResult restoreEntries(ServerPlayer player, Collection<GraveItemEntry> entries) {
                if (restoreFails) {
                    throw new IllegalStateException(path + " locked");
                }
                // Hands out copies, so the stacks held by the entries are not themselves moved
                // into the inventory.
                entries.forEach(entry -> player.getInventory().add(entry.stack().copy()));
                return new RestoreResult(List.copyOf(entries), List.of());
            }
        };
    }

    /**
     * Registration lasts for the JVM, so clearing both flags after every test keeps these
     * providers unavailable to tests that run later.
     */
    @AfterEach
    void deactivate() {
        active = false;
        restoring = false;
    }

    private GraveRecord die(ServerPlayer player) {
        Game.kill(player, new DamageSource(new DamageType("fall")));
        // orElseThrow fails the test if the death produced no grave record for this owner.
        return GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
    }

    @Test
    void anInventoryProviderThatFailsToCommitGetsNoneOfItsItemsIntoTheGrave() {
        active = true;
        ServerPlayer player = Game.join("Packer");
        // Inventory.add puts the diamond into the hotbar, which is why the one expected entry has
        // the source VANILLA_HOTBAR.
        player.getInventory().add(new ItemStack(Items.DIAMOND));
        GraveRecord record = die(player);
        // Exactly one entry is expected: the backpack's apples, whose commit threw, must not
        // appear at all.
        assertEquals(List.of(GraveItemSource.VANILLA_HOTBAR), record.itemEntries().stream().map(GraveItemEntry::source).toList());
    }

    @Test
    void aPartyProviderOpensAPartyGraveToPartyMembersOnly() {
        active = true;
        // Turns on access enforcement, so the stranger's use below is actually refused.
        Config.enforceGraveAccessPolicy = true;
        ServerPlayer owner = Game.join("Owner");
        ServerPlayer friend = Game.join("Friend");
        ServerPlayer stranger = Game.join("Stranger");
        party = Set.of(owner.getUUID(), friend.getUUID());
        GraveRecord record = die(owner);
        // The owner's consent is set on the record after the grave exists. Party access needs both
        // this flag and areInSameParty.
        record.setOwnerAllowsParty(true);
        Game.useItemOn(stranger, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        // The stranger still has its own inventory menu open, so no grave menu was opened for it.
        assertSame(stranger.inventoryMenu, stranger.containerMenu);
        Game.useItemOn(friend, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        assertInstanceOf(GraveInventoryMenu.class, friend.containerMenu);
    }

    @Test
    void aRedemptionThatFailsHalfwayKeepsOnlyWhatWasNotHandedOutInTheGrave() {
        restoring = true;
        ServerPlayer player = Game.join("Packer");
        // Both pockets are active at death, so the grave holds three iron ingots from the pouch
        // and three ender pearls from the safe.
        GraveRecord record = die(player);
        player = Game.respawn(player);
        // After respawn the test expects the grave key in the main hand. Its component supplies
        // the key id and the revision the server checks.
        GraveKeyComponent key = player.getMainHandItem().get(ModDataComponents.GRAVE_KEY.get());
        PacketDistributor.sendToServer(new RedeemGraveKeyC2SPayload(record.graveId(), key.keyId(), key.expectedRevision(), false));
        // One server tick lets the redemption payload be handled.
        Game.tick(1);
        // Because one restore threw, the grave stays ACTIVE rather than being emptied.
        assertEquals(GraveStatus.ACTIVE, record.status());
        // Slots 0 to 35 are the player's main inventory and hotbar, so this sums the ingots the
        // pouch handed out: all three.
        assertEquals(3, IntStream.range(0, 36).mapToObj(player.getInventory()::getItem).filter(stack -> stack.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum());
        // Only the safe's pearls remain, showing the pouch's entries were taken off the grave
        // while the failing provider's were kept.
        assertEquals(List.of(Items.ENDER_PEARL), record.itemEntries().stream().map(entry -> entry.stack().getItem()).toList());
    }
}
