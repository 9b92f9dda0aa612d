/*
 * Server-side logic for grave recovery keys: giving a key on respawn, recomputing a key's status
 * against the saved GraveRecord, redeeming a key to hand back the grave's items, experience and a
 * tombstone item, and clearing leftover physical graves when their chunk loads. Records from
 * GraveSavedData are mutated in place and reported with changed. Redemption runs under a
 * GraveTransactionLocks lock, moves the record from CLAIMING to CLAIMED, and on a runtime
 * exception rolls the status back and reinstates the key. Every redeem path ends by sending the
 * client a result payload.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProvider;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProviders;
import com.dorberio.funny_graveyards.network.RecoveryKeyResultS2CPayload;
import com.dorberio.funny_graveyards.network.RedeemGraveKeyC2SPayload;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RecoveryKeyService {
    private RecoveryKeyService() {
    }

    /**
     * Gives at most one key per respawn, for the newest grave without a key; a grave that is not
     * claimable yet stays unissued and is considered again on a later respawn.
     */
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!Config.giveRecoveryKeyOnRespawn || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.latestUnissuedForOwner(player.getUUID()).orElse(null);
        if (record == null) {
            return;
        }

        GraveManager.ensurePlacementFinalized(player.server, record);
        // The status is read only after ensurePlacementFinalized, so it reflects whatever that
        // call left on the record.
        if (record.status() != GraveStatus.ACTIVE && record.status() != GraveStatus.REMOTE_RECOVERABLE) {
            return;
        }

        // Marked issued before the item is handed over, so later respawns skip this grave even if
        // the stack ends up dropped.
        record.setKeyIssued(true);
        data.changed(record);
        // Each issued stack gets a fresh random key id, which redeem requires the request to
        // repeat.
        GraveKeyComponent component = componentFor(record, UUID.randomUUID(), GraveKeyStatus.ACTIVE);
        ItemStack stack = ModItems.GRAVE_RECOVERY_KEY.toStack();
        stack.set(ModDataComponents.GRAVE_KEY.get(), component);
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    public static GraveKeyComponent refresh(ServerPlayer player, ItemStack stack) {
        GraveKeyComponent key = stack.get(ModDataComponents.GRAVE_KEY.get());
        if (key == null) {
            return null;
        }

        GraveRecord record = GraveSavedData.getOrCreate(player.server).get(key.graveId()).orElse(null);
        GraveKeyStatus status = keyStatus(player, key, record);
        // When the record no longer exists, the old key data is kept but marked INVALID; otherwise
        // the component is rebuilt from the record with the new status.
        GraveKeyComponent refreshed = record == null
                ? new GraveKeyComponent(key.keyId(), key.graveId(), key.ownerUuid(), key.ownerName(), key.dimension(),
                        key.gravePosition(), key.createdAtMillis(), key.expectedRevision(), key.physicalGravePresent(),
                        GraveKeyStatus.INVALID)
                : key.refresh(record, status);
        stack.set(ModDataComponents.GRAVE_KEY.get(), refreshed);
        return refreshed;
    }

    /**
     * The payload only names the hand, ids and revision; the key itself is re-read from that hand,
     * and every check runs against that stack and the saved record.
     */
    public static void redeem(ServerPlayer player, RedeemGraveKeyC2SPayload payload) {
        InteractionHand hand = payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack keyStack = player.getItemInHand(hand);
        GraveKeyComponent key = keyStack.get(ModDataComponents.GRAVE_KEY.get());
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(payload.graveId()).orElse(null);

        // The held key must match both the key id and the grave id of the request.
        if (key == null || !key.keyId().equals(payload.keyId()) || !key.graveId().equals(payload.graveId())) {
            result(player, payload.graveId(), false, GraveKeyStatus.INVALID, "key item does not match request");
            return;
        }

        GraveKeyStatus currentStatus = keyStatus(player, key, record);
        // The revision check rejects requests made from an outdated screen, e.g. a payload
        // revision of 3 against a record at 4 fails, and the stack is refreshed so the client sees
        // the current status.
        if (record == null || currentStatus != GraveKeyStatus.ACTIVE || record.revision() != payload.expectedRevision()) {
            GraveKeyComponent refreshed = refresh(player, keyStack);
            GraveKeyStatus status = refreshed == null ? GraveKeyStatus.INVALID : refreshed.status();
            result(player, payload.graveId(), false, status, "grave state changed; reopen the key");
            return;
        }

        // try-with-resources skips close for a null resource, so a busy result never releases
        // another request's lock.
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(record.graveId())) {
            if (lock == null) {
                result(player, record.graveId(), false, GraveKeyStatus.ACTIVE, "grave is busy");
                return;
            }
            // Repeated inside the lock because another redemption may have finished between the
            // first check and acquiring the lock.
            if (!isClaimable(record) || record.keyRedeemed() || record.revision() != payload.expectedRevision()) {
                refresh(player, keyStack);
                result(player, record.graveId(), false, GraveKeyStatus.CLAIMED, "grave is no longer active");
                return;
            }

            // The key is used up unless it is both not consumed on use and kept when spent; with
            // consumedOnUse false and keepSpent true it stays and is relabeled CLAIMED below.
            boolean consumeKey = Config.recoveryKeyConsumedOnUse || !Config.keepSpentRecoveryKey;
            if (consumeKey) {
                keyStack.shrink(1);
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
            }

            // While CLAIMING, isClaimable is false, so keyStatus reports INVALID for any other key
            // to this grave.
            record.setStatus(GraveStatus.CLAIMING);
            data.changed(record);
            // The work is done on the record's own list. Restored entries are removed from it,
            // and whatever is left is given or dropped one by one, so after a failure the rollback
            // keeps only what was not handed out.
            List<GraveItemEntry> entries = record.itemEntries();
            // Order matters: external providers take their entries first, vanilla entries go back
            // to their original empty slots next, and the loop gives or drops whatever remains.
            restoreExternalEntries(player, entries);
            restoreVanillaEntries(player, entries);
            while (!entries.isEmpty()) {
                giveOrDrop(player, entries.getFirst().stack().copy());
                entries.removeFirst();
            }
            // Zeroed right after granting, so a rollback from a later failure does not leave the
            // experience to be granted twice.
            if (record.storedExperiencePoints() > 0) {
                player.giveExperiencePoints(record.storedExperiencePoints());
                record.setStoredExperiencePoints(0);
            }

            // The tombstone item is built from the stored photo when there is one, otherwise it is
            // a plain tombstone.
            ItemStack tombstone = record.photo() == null
                    ? ModItems.DEATH_TOMBSTONE.toStack()
                    : DeathTombstoneBlock.stackFromPhoto(record.photo());
            giveOrDrop(player, tombstone);

            // Together with the zeroed experience and the extracted photo, this leaves the record
            // with nothing left to hand out.
            record.itemEntries().clear();
            record.setStoredExperiencePoints(0);
            if (record.photo() != null) {
                record.extractPhoto();
            }
            record.setInventoryClaimed(true);
            record.setKeyRedeemed(true);
            record.setStatus(GraveStatus.CLAIMED);
            data.changed(record);

            // Runs only after CLAIMED is recorded; graves in unloaded chunks are removed later by
            // onChunkLoad.
            removePhysicalGraveIfLoaded(player.server, record);
            // A kept key is relabeled CLAIMED so its name and tooltip show it as spent.
            if (!consumeKey && !keyStack.isEmpty()) {
                keyStack.set(ModDataComponents.GRAVE_KEY.get(), key.refresh(record, GraveKeyStatus.CLAIMED));
            }
            result(player, record.graveId(), true, GraveKeyStatus.CLAIMED, "claimed");
        } catch (RuntimeException exception) {
            // Roll the grave back to a claimable state and give the key back if it was taken
            if (record.status() == GraveStatus.CLAIMING) {
                record.setStatus(record.physicalGravePresent() ? GraveStatus.ACTIVE : GraveStatus.REMOTE_RECOVERABLE);
                data.changed(record);
            }
            // The key counts as taken when the held stack has no key component; the component
            // captured before shrinking is put back into the hand when it is empty, or else given
            // or dropped.
            if (player.getItemInHand(hand).get(ModDataComponents.GRAVE_KEY.get()) == null) {
                ItemStack restoredKey = ModItems.GRAVE_RECOVERY_KEY.toStack();
                restoredKey.set(ModDataComponents.GRAVE_KEY.get(), key);
                if (player.getItemInHand(hand).isEmpty()) {
                    player.setItemInHand(hand, restoredKey);
                } else {
                    giveOrDrop(player, restoredKey);
                }
            }
            Funny_graveyards.LOGGER.error(
                    "Could not redeem recovery key {} for {}",
                    payload.keyId(),
                    player.getGameProfile().getName(),
                    exception);
            result(player, payload.graveId(), false, GraveKeyStatus.ACTIVE, "server transaction failed");
        }
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        // Clean up graves in this chunk that were already claimed or removed while it was unloaded
        GraveSavedData data = GraveSavedData.getOrCreate(level.getServer());
        // Handles only REMOVED records, or CLAIMED ones when removal after key use is on, in this
        // dimension and in this chunk; >> 4 converts a block coordinate to its chunk coordinate,
        // e.g. x = -17 gives -2, rounding toward negative infinity like chunk positions do.
        for (GraveRecord record : data.records()) {
            if ((record.status() != GraveStatus.CLAIMED && record.status() != GraveStatus.REMOVED)
                    || (record.status() == GraveStatus.CLAIMED && !Config.removeGraveAfterKeyUse)
                    || !record.dimension().equals(level.dimension().location())
                    || record.gravePosition().getX() >> 4 != chunk.getPos().x
                    || record.gravePosition().getZ() >> 4 != chunk.getPos().z) {
                continue;
            }
            removeMatchingPhysicalGrave(level, record);
        }
    }

    /**
     * The record's current revision becomes the key's expected revision, which redeem later
     * compares with the record.
     */
    private static GraveKeyComponent componentFor(GraveRecord record, UUID keyId, GraveKeyStatus status) {
        return new GraveKeyComponent(
                keyId,
                record.graveId(),
                record.ownerUuid(),
                record.ownerName(),
                record.dimension().toString(),
                record.gravePosition(),
                record.createdAtMillis(),
                record.revision(),
                record.physicalGravePresent(),
                status);
    }

    /**
     * Ownership, stolen-key and dimension checks come first and give INVALID even for a claimed
     * grave; only then is a redeemed, CLAIMED or REMOVED grave reported as CLAIMED.
     */
    private static GraveKeyStatus keyStatus(ServerPlayer player, GraveKeyComponent key, GraveRecord record) {
        if (record == null || !record.ownerUuid().equals(key.ownerUuid())) {
            return GraveKeyStatus.INVALID;
        }
        if (!Config.stolenRecoveryKeysWork && !record.ownerUuid().equals(player.getUUID())) {
            return GraveKeyStatus.INVALID;
        }
        if (!Config.recoveryKeyWorksAcrossDimensions
                && !record.dimension().equals(player.serverLevel().dimension().location())) {
            return GraveKeyStatus.INVALID;
        }
        if (record.keyRedeemed() || record.status() == GraveStatus.CLAIMED || record.status() == GraveStatus.REMOVED) {
            return GraveKeyStatus.CLAIMED;
        }
        return isClaimable(record) ? GraveKeyStatus.ACTIVE : GraveKeyStatus.INVALID;
    }

    private static boolean isClaimable(GraveRecord record) {
        return record.status() == GraveStatus.ACTIVE || record.status() == GraveStatus.REMOTE_RECOVERABLE;
    }

    private static void restoreExternalEntries(ServerPlayer player, List<GraveItemEntry> entries) {
        if (!Config.enableExternalInventoryProviders) {
            return;
        }
        // Entries match a provider when their stored provider id equals the provider's id as a
        // string; the matched entries are replaced by whatever the provider reports as remaining,
        // which then goes through vanilla restore and giveOrDrop.
        for (GraveInventoryProvider provider : GraveInventoryProviders.activeProviders()) {
            List<GraveItemEntry> matching = entries.stream()
                    .filter(entry -> provider.providerId().toString().equals(entry.providerId()))
                    .toList();
            if (matching.isEmpty()) {
                continue;
            }
            GraveInventoryProvider.RestoreResult restored = provider.restoreEntries(player, matching);
            entries.removeAll(matching);
            entries.addAll(restored.remaining());
        }
    }

    private static void restoreVanillaEntries(ServerPlayer player, List<GraveItemEntry> entries) {
        // The iterator removes each restored entry from the record's own list, so only unplaced
        // entries remain afterward.
        Iterator<GraveItemEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            GraveItemEntry entry = iterator.next();
            ItemStack stack = entry.stack().copy();
            boolean restored = switch (entry.source()) {
                // Main and hotbar entries both index into the same items list.
                case VANILLA_MAIN, VANILLA_HOTBAR -> restoreToEmptySlot(player.getInventory().items, entry.slotIndex(), stack);
                case VANILLA_ARMOR -> restoreToEmptySlot(player.getInventory().armor, entry.slotIndex(), stack);
                case VANILLA_OFFHAND -> restoreToEmptySlot(player.getInventory().offhand, entry.slotIndex(), stack);
                // Entries from any other source stay in the list and are given or dropped later.
                default -> false;
            };
            if (restored) {
                iterator.remove();
            }
        }
        player.getInventory().setChanged();
    }

    private static boolean restoreToEmptySlot(List<ItemStack> slots, int index, ItemStack stack) {
        // An out-of-range index or an occupied slot returns false instead of overwriting or
        // throwing, e.g. index 40 in a 36-slot list.
        if (index < 0 || index >= slots.size() || !slots.get(index).isEmpty()) {
            return false;
        }
        slots.set(index, stack);
        return true;
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Empty stacks are skipped; whatever addItem could not place is dropped at the player.
        if (!stack.isEmpty() && !player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static void removePhysicalGraveIfLoaded(MinecraftServer server, GraveRecord record) {
        if (!Config.removeGraveAfterKeyUse || !record.physicalGravePresent()) {
            return;
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, record.dimension()));
        // hasChunkAt avoids loading the chunk; graves in unloaded chunks wait for onChunkLoad.
        if (level == null || !level.hasChunkAt(record.gravePosition())) {
            return;
        }
        removeMatchingPhysicalGrave(level, record);
    }

    private static void removeMatchingPhysicalGrave(ServerLevel level, GraveRecord record) {
        BlockPos pos = record.gravePosition();
        // The grave id must match, so a different tombstone now standing at the same position is
        // left alone.
        if (level.getBlockEntity(pos) instanceof DeathTombstoneBlockEntity tombstone
                && record.graveId().equals(tombstone.getGraveId())) {
            DeathTombstoneBlock.removeGraveStructure(level, pos);
        }
    }

    private static void result(ServerPlayer player, UUID graveId, boolean success, GraveKeyStatus status, String reason) {
        PacketDistributor.sendToPlayer(player, new RecoveryKeyResultS2CPayload(graveId, success, status, reason));
    }
}
