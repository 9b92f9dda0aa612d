package com.dorberio.funny_graveyards.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.client.screen.RecoveryKeyScreen;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.client.ClientHost;

class RecoveryKeyTest extends HostTestSupport {
    private static ServerPlayer dieAt(ServerPlayer player, int x, int z) {
        player.moveTo(x + 0.5D, 0.0D, z + 0.5D, 0.0F, 0.0F);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        return Game.respawn(player);
    }

    private GraveRecord grave(ServerPlayer player) {
        return GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
    }

    private static GraveKeyComponent key(ItemStack stack) {
        return stack.get(ModDataComponents.GRAVE_KEY.get());
    }

    private static List<ItemStack> stacks(ServerPlayer player, Item item) {
        return IntStream.range(0, 36).mapToObj(player.getInventory()::getItem).filter(stack -> stack.is(item)).toList();
    }

    private static RecoveryKeyScreen open(ServerPlayer player) {
        Game.useItem(player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        return assertInstanceOf(RecoveryKeyScreen.class, Minecraft.getInstance().screen);
    }

    private static AbstractWidget recoverButton(RecoveryKeyScreen screen) {
        return screen.children().stream().filter(w -> w.getMessage().getString().equals("Recover")).findFirst().orElseThrow();
    }

    // Clicks Recover and returns the screen's text once the server's answer is in.
    private static List<String> recover(RecoveryKeyScreen screen) {
        AbstractWidget button = recoverButton(screen);
        assertTrue(ClientHost.click(button.getX() + 5, button.getY() + 5));
        Game.tick(1);
        return ClientHost.frame(null).strings();
    }

    @Test
    void respawnGivesAKeyForTheLatestGraveAndNoneWithTheOptionOff() {
        ServerPlayer player = dieAt(Game.join("Alex"), 6, 8);
        GraveRecord record = grave(player);
        GraveKeyComponent key = key(player.getInventory().getItem(0));
        assertEquals(record.graveId(), key.graveId());
        assertEquals(GraveKeyStatus.ACTIVE, key.status());
        assertEquals(record.revision(), key.expectedRevision());
        assertTrue(record.keyIssued());

        Config.giveRecoveryKeyOnRespawn = false;
        player = dieAt(player, -6, 8);
        assertTrue(player.getInventory().isEmpty());
        assertFalse(grave(player).keyIssued());
    }

    @Test
    void recoverPutsEverythingBackAndTheScreenShowsIt() {
        ServerPlayer player = Game.join("Alex");
        player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        player.getInventory().setItem(20, new ItemStack(Items.APPLE, 3));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        player.giveExperiencePoints(100);
        player = dieAt(player, 6, 8);
        GraveRecord record = grave(player);
        var photo = record.photo();
        player.getInventory().setItem(3, new ItemStack(Items.DIRT));

        RecoveryKeyScreen screen = open(player);
        assertTrue(ClientHost.frame(null).strings().containsAll(List.of("Grave of Alex", "Position: 6 0 8", "Active")));
        List<String> text = recover(screen);

        assertTrue(text.containsAll(List.of("Recovered: claimed", "Claimed")), text.toString());
        assertFalse(recoverButton(screen).active);
        var inventory = player.getInventory();
        assertTrue(inventory.getItem(20).is(Items.APPLE) && inventory.getItem(3).is(Items.DIRT));
        assertEquals(5, stacks(player, Items.DIAMOND).stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        assertEquals(100, player.totalExperience);
        assertEquals(photo, stacks(player, ModItems.DEATH_TOMBSTONE.get()).getFirst().get(ModDataComponents.TOMBSTONE_PHOTO.get()));
        assertTrue(stacks(player, ModItems.GRAVE_RECOVERY_KEY.get()).isEmpty());
        assertEquals(GraveStatus.CLAIMED, record.status());
        assertTrue(record.itemEntries().isEmpty() && record.keyRedeemed());
        assertTrue(level.getBlockState(record.gravePosition()).isAir());
    }

    @Test
    void usingTheKeyRefreshesItFromTheGraveFirst() {
        ServerPlayer player = dieAt(Game.join("Alex"), 6, 8);
        Game.breakBlock(player, grave(player).gravePosition());

        RecoveryKeyScreen screen = open(player);
        assertEquals(GraveKeyStatus.CLAIMED, key(player.getMainHandItem()).status());
        assertTrue(ClientHost.frame(null).strings().contains("Claimed"));
        assertFalse(recoverButton(screen).active);
    }

    @Test
    void aTombstoneInAnUnloadedChunkGoesWhenTheChunkLoadsUnlessTheOptionKeepsIt() {
        ServerPlayer player = dieAt(Game.join("Alex"), -6, 8);
        GraveRecord record = grave(player);
        RecoveryKeyScreen screen = open(player);
        Game.unloadChunk(level, -1, 0);
        recover(screen);
        assertEquals(GraveStatus.CLAIMED, record.status());
        assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(record.gravePosition()));
        Game.loadChunk(level, -1, 0);
        assertTrue(level.getBlockState(record.gravePosition()).isAir());

        Config.removeGraveAfterKeyUse = false;
        player = dieAt(player, -6, 8);
        record = grave(player);
        // The client saw no death before the respawn, so this grave's photo fails first.
        Game.tick(5);
        screen = open(player);
        Game.unloadChunk(level, -1, 0);
        recover(screen);
        Game.loadChunk(level, -1, 0);
        assertEquals(GraveStatus.CLAIMED, record.status());
        assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(record.gravePosition()));
    }

    @Test
    void refusesAKeyThatIsNotTheOneInTheNamedHand() {
        ServerPlayer alex = Game.join("Alex");
        ServerPlayer steve = dieAt(Game.join("Steve"), -6, 8);
        alex = dieAt(alex, 6, 8);
        GraveRecord record = grave(alex);

        RecoveryKeyScreen screen = open(alex);
        alex.setItemInHand(InteractionHand.OFF_HAND, alex.getMainHandItem());
        alex.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(recover(screen).contains("Refused: key item does not match request"));
        assertFalse(recoverButton(screen).active);

        alex.setItemInHand(InteractionHand.MAIN_HAND, alex.getOffhandItem());
        alex.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        screen = open(alex);
        alex.setItemInHand(InteractionHand.MAIN_HAND, steve.getInventory().getItem(0));
        assertTrue(recover(screen).contains("Refused: key item does not match request"));
        assertEquals(GraveStatus.ACTIVE, record.status());
        assertEquals(GraveStatus.ACTIVE, grave(steve).status());
    }

    @Test
    void refusesStolenKeysUnlessAllowedAndKeysFromAnotherDimensionUnlessAllowed() {
        ServerPlayer alex = Game.join("Alex");
        ServerPlayer steve = dieAt(Game.join("Steve"), -6, 8);
        alex.setItemInHand(InteractionHand.MAIN_HAND, steve.getInventory().getItem(0).copy());
        open(alex);
        assertEquals(GraveKeyStatus.INVALID, key(alex.getMainHandItem()).status());
        assertTrue(ClientHost.frame(null).strings().contains("Invalid"));

        Config.stolenRecoveryKeysWork = true;
        Config.recoveryKeyConsumedOnUse = false;
        Config.keepSpentRecoveryKey = true;
        alex.setRespawnPosition(Level.NETHER, BlockPos.ZERO);
        alex = Game.respawn(alex);
        alex.setItemInHand(InteractionHand.MAIN_HAND, steve.getInventory().getItem(0).copy());
        RecoveryKeyScreen screen = open(alex);
        Config.recoveryKeyWorksAcrossDimensions = false;
        List<String> text = recover(screen);
        assertTrue(text.containsAll(List.of("Refused: grave state changed; reopen the key", "Invalid")), text.toString());
        assertEquals(GraveStatus.ACTIVE, grave(steve).status());

        Config.recoveryKeyWorksAcrossDimensions = true;
        assertTrue(recover(open(alex)).contains("Recovered: claimed"));
        assertEquals(GraveStatus.CLAIMED, grave(steve).status());
        assertEquals(GraveKeyStatus.CLAIMED, key(alex.getMainHandItem()).status());
    }

    @Test
    void refusesAStaleRevisionOrABusyGraveUntilTriedAgain() {
        ServerPlayer alex = Game.join("Alex");
        alex.getInventory().setItem(5, new ItemStack(Items.APPLE, 3));
        alex.getInventory().setItem(6, new ItemStack(Items.DIAMOND, 2));
        alex = dieAt(alex, 6, 8);
        ServerPlayer steve = Game.join("Steve");
        GraveRecord record = grave(alex);

        RecoveryKeyScreen screen = open(alex);
        Game.useItemOn(steve, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        steve.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, steve);
        assertEquals(1, record.itemEntries().size());
        List<String> text = recover(screen);
        assertTrue(text.containsAll(List.of("Refused: grave state changed; reopen the key", "Active")), text.toString());
        steve.closeContainer();

        screen = open(alex);
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(record.graveId())) {
            assertTrue(recover(screen).contains("Refused: grave is busy"));
            assertTrue(recoverButton(screen).active);
        }
        assertTrue(recover(screen).contains("Recovered: claimed"));
        assertEquals(GraveStatus.CLAIMED, record.status());
    }
}
