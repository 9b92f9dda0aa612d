/*
 * Exercises grave creation on a running server, driven through Game. It checks what a grave takes
 * at death, how keepInventory and config switches change drops and experience, and the fallback
 * chain for deaths over the void. It then follows the tick-driven steps of pending placement,
 * photo timeout, public timeout, empty-grave removal and a restart, and finishes with break and
 * explosion protection and access resolution. lastGrave() reads the newest record,
 * killWithDropsCanceled() forces a grave into pending placement, and withStoredTime() swaps in a
 * reloaded record whose saved time is long past. The old object is then stale, which is why
 * callers reassign it.
 */
package com.dorberio.funny_graveyards.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.death.LastSafePlayerPositionTracker;
import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.net.PayloadLog;

class GraveDeathTest extends HostTestSupport {
    private static final DamageSource FALL = new DamageSource(new DamageType("fall"));
    private static final DamageSource VOID = new DamageSource(new DamageType("outOfWorld"));
    /**
     * Compared against the translatable component each player has received, so the message key
     * must match exactly.
     */
    private static final Component DENIED = Component.translatable("message.funny_graveyards.grave_access_denied");

    @Test
    void deathMakesAGraveHoldingTheInventoryArmourOffhandAndExperience() {
        ServerPlayer player = Game.join("Alex");
        player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        player.getInventory().add(new ItemStack(Items.APPLE, 3));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.giveExperiencePoints(200);

        Game.kill(player, FALL);

        GraveRecord record = lastGrave();
        assertEquals(GraveStatus.ACTIVE, record.status());
        DeathTombstoneBlockEntity tombstone = assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(record.gravePosition()));
        assertEquals(record.graveId(), tombstone.getGraveId());
        Map<GraveItemSource, Integer> counts = record.itemEntries().stream()
                .collect(Collectors.groupingBy(GraveItemEntry::source, Collectors.summingInt(entry -> entry.stack().getCount())));
        // The hotbar count of 8 is 5 diamonds plus 3 apples, the helmet counts as armour and the
        // shield as offhand.
        assertEquals(Map.of(GraveItemSource.VANILLA_HOTBAR, 8, GraveItemSource.VANILLA_ARMOR, 1, GraveItemSource.VANILLA_OFFHAND, 1), counts);
        // The helmet keeps armour slot index 3 in its entry.
        assertTrue(record.itemEntries().stream().anyMatch(entry -> entry.stack().is(Items.DIAMOND_HELMET) && entry.slotIndex() == 3));
        assertEquals(200, record.storedExperiencePoints());
        // Everything went into the grave, so neither item entities nor experience orbs are left in
        // the world.
        assertTrue(level.entities().stream().noneMatch(entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb));
        // A death also sends the screenshot request payload to the client.
        assertTrue(PayloadLog.toClient().contains(DeathScreenshotRequestS2CPayload.TYPE.id()));
    }

    @Test
    void keepInventoryTakesNothingAndWithStorageOffTheDropsAndPartOfTheOrbsStay() {
        ServerPlayer alex = Game.join("Alex");
        alex.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        alex.giveExperiencePoints(200);
        level.getGameRules().set(GameRules.RULE_KEEPINVENTORY, true);
        Game.kill(alex, FALL);
        GraveRecord kept = lastGrave();
        assertTrue(kept.keepInventoryAtDeath());
        assertTrue(kept.itemEntries().isEmpty());
        assertEquals(0, kept.storedExperiencePoints());
        // With keepInventory the diamonds stay in the player's slot 0.
        assertEquals(5, alex.getInventory().getItem(0).getCount());

        alex = Game.respawn(alex);
        level.getGameRules().set(GameRules.RULE_KEEPINVENTORY, false);
        Config.storeItemsInTombstone = false;
        Config.suppressExperienceOrbDrops = false;
        Config.experienceRecoveryPercent = 50;
        Game.kill(alex, FALL);
        GraveRecord record = lastGrave();
        assertEquals(GraveStatus.ACTIVE, record.status());
        assertTrue(record.itemEntries().isEmpty());
        // 50 percent of the 200 points gives 100 stored points.
        assertEquals(100, record.storedExperiencePoints());
        assertEquals(5, level.entities().stream().filter(ItemEntity.class::isInstance)
                .mapToInt(entity -> ((ItemEntity) entity).getItem().is(Items.DIAMOND) ? ((ItemEntity) entity).getItem().getCount() : 0).sum());
        // Level 11 drops 77 points; half of them are left as orbs.
        assertEquals(38, orbPoints());
    }

    @Test
    void aDeathOverTheVoidFallsBackToLastSafePositionRespawnPointWorldSpawnThenRemote() {
        ServerPlayer alex = Game.join("Alex");
        alex.setRespawnPosition(Level.OVERWORLD, new BlockPos(-8, 0, -8));
        alex.moveTo(8.5D, 0.0D, 8.5D, 0.0F, 0.0F);
        // Standing on the ground for ten ticks lets the tracker record 8, 0, 8 as the last safe
        // position.
        alex.setOnGround(true);
        Game.tick(10);
        assertTrue(LastSafePlayerPositionTracker.get(alex.getUUID(), Level.OVERWORLD).isPresent());

        // First in the chain is the last safe position.
        assertEquals(new BlockPos(8, 0, 8), dieOverTheVoid(alex).gravePosition());
        alex = Game.respawn(alex);
        Config.voidGraveUseLastSafePosition = false;
        // Next, the respawn point.
        assertEquals(new BlockPos(-8, 0, -8), dieOverTheVoid(alex).gravePosition());
        alex = Game.respawn(alex);
        Config.voidGraveFallbackToRespawnPoint = false;
        // Then the world spawn, which is the origin here.
        assertEquals(BlockPos.ZERO, dieOverTheVoid(alex).gravePosition());
        alex = Game.respawn(alex);
        Config.voidGraveFallbackToWorldSpawn = false;
        GraveRecord remote = dieOverTheVoid(alex);
        // With every fallback off, the grave is only recoverable remotely, with no block placed,
        // and it keeps the death spot 100, 0, 100.
        assertEquals(GraveStatus.REMOTE_RECOVERABLE, remote.status());
        assertFalse(remote.physicalGravePresent());
        assertEquals(new BlockPos(100, 0, 100), remote.gravePosition());
        alex = Game.respawn(alex);
        Config.allowRemoteRecoveryWithoutPhysicalGrave = false;
        // If remote recovery is not allowed either, the grave is orphaned.
        assertEquals(GraveStatus.ORPHANED, dieOverTheVoid(alex).status());

        host.stop();
        // Stopping the host clears the tracked safe positions.
        assertTrue(LastSafePlayerPositionTracker.get(alex.getUUID(), Level.OVERWORLD).isEmpty());
    }

    @Test
    void serverTicksPlaceAPendingGraveFailItsPhotoOpenItAndRemoveItOnceEmpty() {
        Game.join("Alex");
        // Bob has no client here, so no photo ever comes back for him.
        ServerPlayer bob = Game.join("Bob");
        Config.photoTransferTimeoutSeconds = 1;
        Config.autoRemoveEmptyPublicGraves = true;
        GraveRecord record = killWithDropsCanceled(bob);
        // The private window is one hour, 60 * 60,000 ms after creation.
        assertEquals(record.createdAtMillis() + 60 * 60_000L, record.privateUntilMillis());
        // A stalled server: the wall clock says the grave is old, but its pending entry still times it.
        record = withStoredTime(record, "CreatedAtMillis");
        // Placement still waits its full 60 ticks even though the stored creation time is long
        // past.
        Game.tick(59);
        assertEquals(GraveStatus.PENDING_PLACEMENT, record.status());
        Game.tick(1);
        assertEquals(GraveStatus.ACTIVE, record.status());
        BlockPos pos = record.gravePosition();
        assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(pos));
        // With the 1-second transfer timeout, the photo stays in processing for 19 ticks after
        // placement and fails on the 20th.
        Game.tick(19);
        assertEquals(GravePhotoState.PROCESSING, record.photoState());
        Game.tick(1);
        assertEquals(GravePhotoState.FAILED, record.photoState());

        record = withStoredTime(record, "PrivateUntilMillis");
        // Lands the game time on the next multiple of 200; for example, at time 130 it ticks 70
        // more.
        Game.tick((int) (200 - level.getGameTime() % 200));
        assertTrue(record.becamePublicByTimeout());
        assertEquals(GraveStatus.ACTIVE, record.status());
        // With the last-access time long past and the empty grave public, the next 200 ticks
        // remove it and clear its block.
        record = withStoredTime(record, "LastAccessedMillis");
        Game.tick(200);
        assertEquals(GraveStatus.REMOVED, record.status());
        assertTrue(level.getBlockState(pos).isAir());
    }

    @Test
    void aGraveStillPendingAtServerStopIsNotPlacedFromClearedStateAfterRestart() throws Exception {
        ServerPlayer alex = Game.join("Alex");
        GraveRecord record = killWithDropsCanceled(alex);
        // The server restarts in the same game directory, so the saved pending grave is loaded
        // again.
        restartHostIn(gameDir);
        // A 1-tick placement timeout makes the restored pending grave resolve on the first tick.
        Config.gravePlacementTimeoutTicks = 1;
        Game.join("Alex");
        Thread.sleep(150);
        Game.tick(1);
        // Reloaded from saved data, since the restart built new record objects.
        record = GraveSavedData.getOrCreate(server).get(record.graveId()).orElseThrow();
        assertEquals(GraveStatus.REMOTE_RECOVERABLE, record.status());
        assertEquals("placement context was unavailable", record.placementFailureReason());
    }

    @Test
    void aStrangerCannotBreakAPrivateGraveAndOnlyAnUnresistedExplosionReleasesIt() {
        ServerPlayer alex = Game.join("Alex");
        ServerPlayer bob = Game.join("Bob");
        // Turns the access system on, so the grave is private to its owner.
        Config.gravesArePublicWhileAccessSystemDisabled = false;
        alex.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        alex.giveExperiencePoints(30);
        Game.kill(alex, FALL);
        GraveRecord record = lastGrave();
        BlockPos pos = record.gravePosition();

        assertFalse(Game.breakBlock(bob, pos));
        assertTrue(bob.receivedMessages.contains(DENIED));
        // Power 3 at the block centre; explosion-proof tombstones are on by default, so the grave
        // survives.
        Game.explode(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 3.0F);
        assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(pos));
        assertEquals(GraveStatus.ACTIVE, record.status());

        Config.explosionProofTombstones = false;
        Game.explode(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 3.0F);
        assertTrue(level.getBlockState(pos).isAir());
        // Without explosion proofing, the blast removes the grave and releases all its contents: 5
        // diamonds and all 30 experience points as orbs.
        assertEquals(GraveStatus.REMOVED, record.status());
        assertEquals(5, level.entities().stream().filter(ItemEntity.class::isInstance)
                .mapToInt(entity -> ((ItemEntity) entity).getItem().is(Items.DIAMOND) ? ((ItemEntity) entity).getItem().getCount() : 0).sum());
        assertEquals(30, orbPoints());
    }

    @Test
    void accessFollowsOwnerOperatorPolicySwitchOwnersChoiceAndTimeout() {
        ServerPlayer alex = Game.join("Alex");
        ServerPlayer bob = Game.join("Bob");
        Game.kill(alex, FALL);
        GraveRecord grave = lastGrave();
        // While the access system is off, graves are public by default.
        assertTrue(GraveAccessResolver.canAccess(bob, grave));
        Config.gravesArePublicWhileAccessSystemDisabled = false;
        assertFalse(GraveAccessResolver.canAccess(bob, grave));
        assertTrue(GraveAccessResolver.canAccess(alex, grave));
        bob.setPermissionLevel(2);
        // Operator level 2 grants access until operator access is switched off.
        assertTrue(GraveAccessResolver.canAccess(bob, grave));
        Config.allowOperatorGraveAccess = false;
        assertFalse(GraveAccessResolver.canAccess(bob, grave));

        Config.enforceGraveAccessPolicy = true;
        // Enforcing the policy lets the stranger in again, since the record's own preference still
        // allows other players.
        assertTrue(GraveAccessResolver.canAccess(bob, grave));
        alex = Game.respawn(alex);
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, grave.gravePosition(), Direction.UP);
        // The owner's toggle goes through the client's menu button, like a real button press.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(alex.containerMenu.containerId, GraveInventoryMenu.BUTTON_TOGGLE_ACCESS);
        assertEquals(GraveAccessPolicy.OWNER_ONLY, grave.preferredAccessPolicy());
        assertFalse(GraveAccessResolver.canAccess(bob, grave));

        grave = withStoredTime(grave, "PrivateUntilMillis");
        Config.enableTimedPublicAccess = false;
        // A long-past private deadline opens the grave only while timed public access is on, and
        // the record then marks that it became public by timeout.
        assertFalse(GraveAccessResolver.canAccess(bob, grave));
        Config.enableTimedPublicAccess = true;
        assertTrue(GraveAccessResolver.canAccess(bob, grave));
        assertTrue(grave.becamePublicByTimeout());
    }

    private GraveRecord lastGrave() {
        // Records are kept in creation order, so the last one is the newest.
        return GraveSavedData.getOrCreate(server).records().getLast();
    }

    private int orbPoints() {
        return level.entities().stream().filter(ExperienceOrb.class::isInstance).mapToInt(entity -> ((ExperienceOrb) entity).getValue()).sum();
    }

    private GraveRecord dieOverTheVoid(ServerPlayer player) {
        // Off the ground at 100.5, so the tracker keeps the earlier safe spot and the grave's own
        // position becomes block 100, 0, 100.
        player.moveTo(100.5D, 0.0D, 100.5D, 0.0F, 0.0F);
        player.setOnGround(false);
        Game.kill(player, VOID);
        return lastGrave();
    }

    // Another mod cancels the death drops, so the grave waits for the server ticks to place it.
    private GraveRecord killWithDropsCanceled(ServerPlayer player) {
        // Cancelling at high priority removes the drops before the grave can take them at death.
        Consumer<LivingDropsEvent> cancel = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingDropsEvent.class, cancel);
        try {
            Game.kill(player, FALL);
        } finally {
            // Unregistered in finally, so later kills in the same test are not cancelled even if
            // the kill throws.
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        GraveRecord record = lastGrave();
        assertEquals(GraveStatus.PENDING_PLACEMENT, record.status());
        return record;
    }

    // The saved record, reloaded with one stored time set long past, stands in for the old grave.
    private GraveRecord withStoredTime(GraveRecord record, String key) {
        // A save, edit and load round trip builds a new record object that replaces the old one in
        // saved data.
        CompoundTag tag = record.save(level.registryAccess());
        tag.putLong(key, 1L);
        GraveRecord aged = GraveRecord.load(tag, level.registryAccess());
        GraveSavedData.getOrCreate(server).put(aged);
        return aged;
    }
}
