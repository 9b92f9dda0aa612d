/*
 * Turns each player death into a saved grave record, then finishes it when the drops event, a
 * client screenshot reply or a timeout arrives. beginDeath saves the record, pulls items from
 * external inventory providers, registers an in-memory pending capture under both its photo id and
 * its owner, and asks the client for a screenshot that carries a capture token. onLivingDrops
 * moves drops into the record and calls finalizeGrave, which resolves a position and either places
 * the tombstone block or marks the grave REMOTE_RECOVERABLE or ORPHANED. acceptPhoto,
 * captureFailed, ensurePlacementFinalized and tick can also reach finalizeGrave. The two pending
 * maps are written together in beginDeath and cleared together by removePending. Later GUI and
 * block actions change a grave only under a per-grave transaction lock, and most also check an
 * expected revision.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProvider;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProviders;
import com.dorberio.funny_graveyards.death.DeathCauseCategory;
import com.dorberio.funny_graveyards.death.DeathSnapshot;
import com.dorberio.funny_graveyards.death.GravePlacementResolver;
import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;
import com.dorberio.funny_graveyards.tombstone.TombstoneMemoryComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class GraveManager {
    /**
     * Pending captures keyed by photo id. They live only in memory and are not saved with
     * GraveSavedData, so a record can outlive its entry; step 3 of tick exists for that case.
     */
    private static final Map<UUID, PendingCapture> PENDING_BY_PHOTO = new HashMap<>();
    /**
     * Owner UUID to that owner's latest pending photo id. Death events only know the player, so
     * they find the capture through this map. A second death overwrites the entry, and the older
     * capture can then be found only by its photo id.
     */
    private static final Map<UUID, UUID> PENDING_PHOTO_BY_OWNER = new HashMap<>();

    private GraveManager() {
    }

    /**
     * Builds a grave record that is complete from the start, with no drops or screenshot to wait
     * for. Each owner field falls back from photo, to memory, to placer, to a fixed default, so a
     * record with none of the three is named "Unknown". keepInventory is passed as true and the
     * private deadline as 0, which means no timed access.
     */
    public static GraveRecord createMemorialRecord(
            ServerLevel level,
            BlockPos position,
            @Nullable LivingEntity placer,
            @Nullable TombstonePhotoComponent photo,
            @Nullable TombstoneMemoryComponent memory) {
        UUID ownerUuid = photo != null
                ? photo.ownerUuid()
                : memory != null
                ? memory.ownerUuid()
                : placer != null
                ? placer.getUUID()
                : new UUID(0, 0);
        String ownerName = photo != null
                ? photo.ownerName()
                : memory != null
                ? memory.ownerName()
                : placer != null
                ? placer.getName().getString()
                : "Unknown";
        String deathMessage = photo != null
                ? photo.deathMessage()
                : memory != null
                ? memory.deathMessage()
                : "";
        // The default "UNKNOWN" is passed through DeathCauseCategory.fromName like any stored
        // name.
        String deathCause = photo != null
                ? photo.deathCauseCategory()
                : memory != null
                ? memory.deathCauseCategory()
                : "UNKNOWN";

        long now = System.currentTimeMillis();
        GraveRecord record = new GraveRecord(
                UUID.randomUUID(),
                ownerUuid,
                ownerName,
                level.dimension().location(),
                position,
                now,
                level.getGameTime(),
                deathMessage,
                DeathCauseCategory.fromName(deathCause),
                photo,
                true,
                0L);
        // Setting ACTIVE here skips both pending states. As a result, finalizeGrave and the
        // placement timeouts in tick never touch this record, while the removal of empty public
        // graves can still apply to it.
        record.setStatus(GraveStatus.ACTIVE);
        record.setInventoryClaimed(true);
        record.setKeyIssued(true);
        GraveSavedData.getOrCreate(level.getServer()).put(record);
        return record;
    }

    /**
     * Starts the death flow. It has to run before the drops and experience events of the same
     * death, because those events find their work only through the owner entry registered below.
     */
    public static void beginDeath(ServerPlayer player, DeathSnapshot snapshot, DamageSource damageSource) {
        // The rule is read once and frozen into both the record and the pending entry, so
        // onLivingDrops uses the value from the moment of death.
        boolean keepInventory = player.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        UUID graveId = UUID.randomUUID();
        // A separate random token goes to the client and is checked by validateCaptureToken, so
        // knowing the photo id and grave id alone does not match a pending capture.
        UUID captureToken = UUID.randomUUID();
        BlockPos plannedPosition = snapshot.deathPos();
        long now = System.currentTimeMillis();
        // Wall-clock deadline for timed public access. For example, 30 minutes gives now + 30 ×
        // 60,000 = now + 1,800,000 ms. The value 0 means no deadline and is used when the feature
        // is off or the minutes are not positive.
        long privateUntil = Config.enableTimedPublicAccess && Config.graveBecomesPublicAfterMinutes > 0
                ? now + Config.graveBecomesPublicAfterMinutes * 60_000L
                : 0L;
        GraveRecord record = new GraveRecord(
                graveId,
                player.getUUID(),
                player.getGameProfile().getName(),
                player.serverLevel().dimension().location(),
                plannedPosition,
                now,
                player.serverLevel().getGameTime(),
                snapshot.deathMessage(),
                DeathCauseCategory.fromName(snapshot.deathCauseCategory()),
                snapshot.photo(false),
                keepInventory,
                privateUntil);
        // The stored amount is a percentage of total experience, using integer division. For
        // example, 1,000 points at 25% stores 250. onExperienceDrop separately reduces the orbs
        // that actually fall.
        if (!keepInventory && Config.storeExperienceInGrave) {
            int points = Math.max(0, player.totalExperience * Config.experienceRecoveryPercent / 100);
            record.setStoredExperiencePoints(points);
        }
        // The record is saved before any external capture and before the client is contacted. It
        // therefore exists even if no drops event or photo ever arrives, and the timeout passes in
        // tick can still finish it.
        GraveSavedData.getOrCreate(player.server).put(record);

        if (!keepInventory) {
            captureExternalInventories(player, record, damageSource);
        }

        // InventoryClassifier copies the live inventory now, before drops exist. This lets
        // onLivingDrops trace each dropped stack back to the slot it came from.
        PendingCapture pending = new PendingCapture(
                graveId,
                snapshot.photoId(),
                captureToken,
                player.getUUID(),
                player.serverLevel().dimension(),
                snapshot,
                player.serverLevel().getGameTime(),
                keepInventory,
                InventoryClassifier.capture(player));
        // Both maps are written together; pendingForOwner relies on the owner entry pointing at a
        // live photo entry.
        PENDING_BY_PHOTO.put(snapshot.photoId(), pending);
        PENDING_PHOTO_BY_OWNER.put(player.getUUID(), snapshot.photoId());

        // graveId and captureToken travel with the request so the client's reply can be matched
        // against this pending entry.
        PacketDistributor.sendToPlayer(
                player,
                new DeathScreenshotRequestS2CPayload(
                        snapshot.photoId(),
                        snapshot.ownerUuid(),
                        snapshot.ownerName(),
                        snapshot.deathMessage(),
                        snapshot.deathCauseCategory(),
                        snapshot.dimension(),
                        snapshot.deathPos(),
                        snapshot.visualSnapshot(),
                        snapshot.playerYaw(),
                        snapshot.playerPitch(),
                        snapshot.killerEntityId(),
                        snapshot.killerUuid(),
                        snapshot.killerTypeId(),
                        snapshot.killerDisplayName(),
                        snapshot.damageSourceType(),
                        snapshot.requestGameTime(),
                        snapshot.cameraSeed(),
                        snapshot.hasKillerPosition(),
                        snapshot.killerX(),
                        snapshot.killerY(),
                        snapshot.killerZ(),
                        false,
                        graveId,
                        captureToken));
        debug("created authoritative graveId=" + graveId + " photoId=" + snapshot.photoId()
                + " keepInventory=" + keepInventory + " status=" + record.status());
    }

    /**
     * Handles the drops of a player whose death started in beginDeath. Other entities, players
     * without a pending capture, and graves already past placement return early, so their drops
     * fall normally.
     */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PendingCapture pending = pendingForOwner(player.getUUID());
        if (pending == null) {
            return;
        }
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(pending.graveId).orElse(null);
        if (record == null || !isPendingPlacement(record)) {
            return;
        }

        // The size is taken before the loop because the loop removes stored entries from the same
        // list.
        int totalDrops = event.getDrops().size();
        int storedStacks = 0;
        int storedItems = 0;
        int overflowStacks = 0;
        // Nothing is stored if another handler cancelled the event, if keepInventory was on at
        // death, or if storing is disabled. finalizeGrave below still runs in every one of these
        // cases.
        if (!event.isCanceled() && !pending.keepInventory && Config.storeItemsInTombstone) {
            Iterator<ItemEntity> iterator = event.getDrops().iterator();
            while (iterator.hasNext()) {
                ItemEntity itemEntity = iterator.next();
                ItemStack original = itemEntity.getItem();
                // Empty item entities are removed from the drops rather than stored or left to
                // spawn.
                if (original.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                // Looks up the slot of origin for this stack; unmatched stacks are labelled as
                // generic death drops.
                ClassifiedSource classified = pending.classifier.classify(original);
                // insert returns whatever did not fit. For example, 64 cobblestone with room for
                // 40 counts 40 as stored and leaves a 24-count item entity in the drops as
                // overflow.
                ItemStack remainder = insert(record, original, classified);
                int inserted = original.getCount() - remainder.getCount();
                if (inserted > 0) {
                    storedStacks++;
                    storedItems += inserted;
                }
                if (remainder.isEmpty()) {
                    iterator.remove();
                } else {
                    overflowStacks++;
                    itemEntity.setItem(remainder);
                }
            }
        }
        // The record is saved only when at least one item went in.
        if (storedItems > 0) {
            record.touch();
            data.changed(record);
        }
        debug("graveId=" + record.graveId()
                + " totalDropEntities=" + totalDrops
                + " totalStacksStored=" + storedStacks
                + " totalItemsStored=" + storedItems
                + " overflowStacks=" + overflowStacks
                + " eventCanceled=" + event.isCanceled());
        // Placement happens here, after the items are in the record, without waiting for the
        // photo. A photo that arrives later is applied to the placed block by acceptPhoto.
        finalizeGrave(player.server, record, pending);
    }

    /**
     * Cuts the experience orbs dropped by a dying player so the share stored by beginDeath is not
     * also dropped. The drop is left unchanged for cancelled events, non-players, storage turned
     * off, keepInventory on, or no pending capture.
     */
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !Config.storeExperienceInGrave) {
            return;
        }
        if (player.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        PendingCapture pending = pendingForOwner(player.getUUID());
        if (pending == null) {
            return;
        }
        // With suppression on, no orbs drop at all. Otherwise the unrecovered share still drops;
        // for example, 100 original at 25% recovery drops 100 × 75 / 100 = 75.
        if (Config.suppressExperienceOrbDrops) {
            event.setDroppedExperience(0);
        } else if (Config.experienceRecoveryPercent > 0) {
            event.setDroppedExperience(event.getOriginalExperience()
                    * (100 - Config.experienceRecoveryPercent) / 100);
        }
    }

    /**
     * Cancels the break of any block in a tombstone structure when the breaking player may not
     * access its grave. The broken block is mapped to the master position because the grave id is
     * read from the block entity there; if no master is found, the broken position itself is
     * tried.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !(event.getState().getBlock() instanceof DeathTombstoneBlock)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos master = DeathTombstoneBlock.findMasterPos(level, event.getPos(), event.getState())
                .orElse(event.getPos());
        if (!(level.getBlockEntity(master) instanceof DeathTombstoneBlockEntity tombstone)
                || tombstone.getGraveId() == null) {
            return;
        }
        // The break is cancelled only when a record is found and access is denied; a grave id with
        // no record lets the break proceed.
        GraveRecord record = GraveSavedData.getOrCreate(player.server).get(tombstone.getGraveId()).orElse(null);
        if (record != null && !GraveAccessResolver.canAccess(player, record)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.funny_graveyards.grave_access_denied"), true);
        }
    }

    /**
     * All three must match the pending entry: the grave id, the token, and the sending player as
     * owner. Once the entry has been removed, every later call for that photo returns false.
     */
    public static boolean validateCaptureToken(ServerPlayer player, UUID photoId, UUID graveId, UUID token) {
        PendingCapture pending = PENDING_BY_PHOTO.get(photoId);
        return pending != null
                && pending.graveId.equals(graveId)
                && pending.captureToken.equals(token)
                && pending.ownerUuid.equals(player.getUUID());
    }

    /**
     * Stores the uploaded photo's file name, size and subject position on the record. The pending
     * entry must exist and match the grave id and the owner, but this method does not compare the
     * token.
     */
    public static void acceptPhoto(ServerPlayer player, UUID graveId, UUID photoId, String fileName,
            int width, int height, double subjectX, double subjectY) {
        PendingCapture pending = PENDING_BY_PHOTO.get(photoId);
        if (pending == null || !pending.graveId.equals(graveId) || !pending.ownerUuid.equals(player.getUUID())) {
            return;
        }
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(graveId).orElse(null);
        if (record == null) {
            return;
        }
        // Subject coordinates are clamped to the range 0 to 1. For example, a client value of 1.3
        // is stored as 1.0, and -0.2 is stored as 0.0.
        record.setPhoto(record.photo().withCapture(fileName, width, height, clamp01(subjectX), clamp01(subjectY)));
        data.changed(record);
        // If placement is still pending, the grave is placed now with the photo already on the
        // record. Otherwise the photo is pushed to the existing block entity, but only when its
        // chunk is loaded and the block entity still belongs to this grave.
        if (isPendingPlacement(record)) {
            finalizeGrave(player.server, record, pending);
        } else {
            ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, record.dimension()));
            if (level != null && level.hasChunkAt(record.gravePosition())
                    && level.getBlockEntity(record.gravePosition()) instanceof DeathTombstoneBlockEntity tombstone
                    && record.graveId().equals(tombstone.getGraveId())) {
                tombstone.applyPhoto(record.photo());
            }
            // Here the entry is removed directly. On the branch above, finalizeGrave removes it
            // itself because the photo is now present.
            removePending(record.photoId(), record.ownerUuid());
        }
    }

    /**
     * Marks the photo failed, finalizes placement if it is still pending, clears any photo shown
     * on the tombstone block, and drops the pending entries. Unknown photo ids are ignored.
     */
    public static void captureFailed(MinecraftServer server, UUID photoId) {
        PendingCapture pending = PENDING_BY_PHOTO.get(photoId);
        if (pending == null) {
            return;
        }
        GraveSavedData data = GraveSavedData.getOrCreate(server);
        data.get(pending.graveId).ifPresent(record -> {
            record.markPhotoFailed();
            data.changed(record);
            finalizeGrave(server, record, pending);
            syncPhysicalPhoto(server, record);
        });
        removePending(pending.photoId, pending.ownerUuid);
    }

    /**
     * All ages below are measured as overworld game time minus the game time stored in each
     * pending entry.
     */
    public static void tick(MinecraftServer server) {
        long gameTime = server.overworld().getGameTime();
        // 1. Finalize all graves whose placement timer has expired (even if photo is still processing)
        List<PendingCapture> expired = PENDING_BY_PHOTO.values().stream()
                .filter(pending -> gameTime - pending.creationGameTime >= Config.gravePlacementTimeoutTicks)
                .toList();
        // Both lists are collected before looping because finalizeGrave and removePending remove
        // entries from PENDING_BY_PHOTO, which would disturb a live iteration over its values.
        for (PendingCapture pending : expired) {
            GraveSavedData data = GraveSavedData.getOrCreate(server);
            data.get(pending.graveId).filter(GraveManager::isPendingPlacement)
                    .ifPresent(record -> finalizeGrave(server, record, pending));
        }
        // 2. Expire stalled photo transfers and mark them as failed
        long pendingLifetime = Config.gravePlacementTimeoutTicks + Config.photoTransferTimeoutSeconds * 20L;
        // An entry's lifetime is the placement timeout plus the transfer timeout, at 20 ticks per
        // second. For example, 600 ticks plus 30 seconds gives 600 + 600 = 1,200 ticks.
        List<PendingCapture> staleTransfers = PENDING_BY_PHOTO.values().stream()
                .filter(pending -> gameTime - pending.creationGameTime >= pendingLifetime)
                .toList();
        for (PendingCapture pending : staleTransfers) {
            GraveSavedData data = GraveSavedData.getOrCreate(server);
            data.get(pending.graveId).ifPresent(record -> {
                // Only photos still PROCESSING are marked failed, but the pending entry is removed
                // either way.
                if (record.photoState() == GravePhotoState.PROCESSING) {
                    record.markPhotoFailed();
                    data.changed(record);
                    syncPhysicalPhoto(server, record);
                }
            });
            removePending(pending.photoId, pending.ownerUuid);
        }
        // 3. Finalize stale pending records, periodically check timed access changes and remove empty public graves
        GraveSavedData graveData = GraveSavedData.getOrCreate(server);
        long now = System.currentTimeMillis();
        // Iterates every saved record, including those already REMOVED; the status check below
        // filters most of them out.
        for (GraveRecord record : graveData.records()) {
            if (isPendingPlacement(record) && !PENDING_BY_PHOTO.containsKey(record.photoId())) {
                // Pending entries live only in these in-memory maps, so a record can stay pending
                // with no entry left to time it out. Records that still have one are left to steps
                // 1 and 2. This wall-clock check covers the rest with
                // twice the placement timeout; 600 ticks gives 600 × 50 × 2 = 60,000 ms. A null
                // pending always lands in the "context unavailable" branch of finalizeGrave.
                long timeout = Config.gravePlacementTimeoutTicks * 50L * 2;
                if (System.currentTimeMillis() - record.createdAtMillis() > timeout) {
                    finalizeGrave(server, record, null);
                }
            }
            // Access and removal checks run only for ACTIVE graves, and only on game ticks that
            // are multiples of 200, which is every 10 seconds at 20 ticks per second.
            if (record.status() != GraveStatus.ACTIVE || gameTime % 200L != 0L) {
                continue;
            }
            // Comparing the revision before and after the update shows whether the call changed
            // the record, and so whether it needs saving.
            long previousRevision = record.revision();
            GraveAccessResolver.updateTimedPublicAccess(record);
            if (record.revision() != previousRevision) {
                graveData.changed(record);
            }
            // When the access policy is not enforced, a single config flag decides for every
            // grave. Otherwise a grave counts as public once its timer has expired or its owner
            // prefers PUBLIC.
            boolean publiclyAccessible = !Config.enforceGraveAccessPolicy
                    ? Config.gravesArePublicWhileAccessSystemDisabled
                    : record.becamePublicByTimeout()
                    || record.preferredAccessPolicy() == GraveAccessPolicy.PUBLIC;
            // Removal needs all four conditions: the feature on, the grave public, the grave
            // empty, and no access for the configured minutes. For example, 10 minutes means
            // 600,000 ms since the last access.
            if (!Config.autoRemoveEmptyPublicGraves
                    || !publiclyAccessible
                    || !record.isEmpty()
                    || now - record.lastAccessedMillis() < Config.removeEmptyPublicGravesAfterMinutes * 60_000L) {
                continue;
            }
            // The record is marked REMOVED even when its chunk is not loaded; in that case the
            // block structure is left where it is.
            record.setStatus(GraveStatus.REMOVED);
            graveData.changed(record);
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, record.dimension()));
            if (level != null && level.hasChunkAt(record.gravePosition())) {
                DeathTombstoneBlock.removeGraveStructure(level, record.gravePosition());
            }
        }
    }

    /**
     * Drops every pending capture without touching saved records. Records still pending afterwards
     * are finalized by step 3 of tick once their wall-clock timeout passes.
     */
    public static void clear() {
        PENDING_BY_PHOTO.clear();
        PENDING_PHOTO_BY_OWNER.clear();
    }

    /**
     * Forces placement now for a record that is still pending, using its pending entry if one
     * exists. Without an entry, finalizeGrave records a placement failure and the grave becomes
     * REMOTE_RECOVERABLE or ORPHANED.
     */
    public static void ensurePlacementFinalized(MinecraftServer server, GraveRecord record) {
        if (!isPendingPlacement(record)) {
            return;
        }
        PendingCapture pending = record.photoId() == null ? null : PENDING_BY_PHOTO.get(record.photoId());
        finalizeGrave(server, record, pending);
    }

    /**
     * Empties a grave whose structure was destroyed. Each stored stack and one tombstone item go
     * to itemReceiver, and stored experience spawns as orbs at dropPos. Returns false if the
     * record is missing, is neither ACTIVE nor ORPHANED, or its lock is already held.
     */
    public static boolean releaseDestroyedGrave(ServerLevel level, UUID graveId, BlockPos dropPos,
            Consumer<ItemStack> itemReceiver) {
        GraveSavedData data = GraveSavedData.getOrCreate(level.getServer());
        GraveRecord record = data.get(graveId).orElse(null);
        if (record == null || record.status() != GraveStatus.ACTIVE && record.status() != GraveStatus.ORPHANED) {
            return false;
        }
        // tryAcquire yields null when the lock is held, and the status is checked again once the
        // lock is taken so a grave changed after the first check is not released twice.
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(graveId)) {
            if (lock == null || record.status() != GraveStatus.ACTIVE && record.status() != GraveStatus.ORPHANED) {
                return false;
            }
            // CLAIMING is saved before any item leaves, so other status checks see the grave as
            // busy.
            record.setStatus(GraveStatus.CLAIMING);
            data.changed(record);

            List<ItemStack> drops = new ArrayList<>();
            for (GraveItemEntry entry : record.itemEntries()) {
                if (!entry.stack().isEmpty()) {
                    drops.add(entry.stack().copy());
                }
            }
            // The tombstone item carries the photo if there is one; otherwise it is a plain
            // tombstone stack.
            drops.add(record.photo() == null
                    ? ModItems.DEATH_TOMBSTONE.toStack()
                    : DeathTombstoneBlock.stackFromPhoto(record.photo()));
            for (ItemStack drop : drops) {
                itemReceiver.accept(drop);
            }
            if (record.storedExperiencePoints() > 0) {
                ExperienceOrb.award(level, Vec3.atCenterOf(dropPos), record.storedExperiencePoints());
            }
            // Contents are cleared only after every drop has been handed out. The record ends as
            // REMOVED, so no later action can claim it.
            record.itemEntries().clear();
            record.setStoredExperiencePoints(0);
            if (record.photo() != null) {
                record.extractPhoto();
            }
            record.setInventoryClaimed(true);
            record.setStatus(GraveStatus.REMOVED);
            data.changed(record);
            debug("released destroyed graveId=" + graveId + " stacks=" + drops.size());
            return true;
        }
    }

    /**
     * Gives the player every stored item and all stored experience from the grave screen.
     * expectedRevision must equal the record's revision, so a request based on an outdated view is
     * refused.
     */
    public static boolean claimAllFromGui(ServerPlayer player, UUID graveId, long expectedRevision) {
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(graveId).orElse(null);
        if (!validGuiAction(player, record, expectedRevision)) {
            return false;
        }
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(graveId)) {
            if (lock == null || !validGuiAction(player, record, expectedRevision)) {
                return false;
            }
            // The entries are copied so restoreExternalEntries can swap provider entries for their
            // leftovers without altering the record, which is cleared afterwards.
            List<GraveItemEntry> entries = new ArrayList<>(record.itemEntries());
            restoreExternalEntries(player, entries);
            List<ItemStack> stacks = entries.stream().map(entry -> entry.stack().copy()).toList();
            int experience = record.storedExperiencePoints();
            for (ItemStack stack : stacks) {
                giveOrDrop(player, stack);
            }
            if (experience > 0) {
                player.giveExperiencePoints(experience);
            }
            // The status stays ACTIVE, so the grave itself remains and can later be removed as an
            // empty public grave by tick.
            record.itemEntries().clear();
            record.setStoredExperiencePoints(0);
            record.setInventoryClaimed(true);
            data.changed(record);
            debug("GUI take-all graveId=" + graveId + " stacks=" + stacks.size() + " xp=" + experience);
            return true;
        }
    }

    /**
     * Turns the grave's photo into a memorial photo item in the player's inventory. The fit check
     * runs before locking so a full inventory produces a message; the later lock-time refusals
     * return false with no message.
     */
    public static boolean extractPhotoFromGui(ServerPlayer player, UUID graveId, long expectedRevision) {
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(graveId).orElse(null);
        if (!validGuiAction(player, record, expectedRevision) || record.photo() == null || !record.photo().hasPhoto()) {
            return false;
        }
        TombstonePhotoComponent photo = record.photo();
        // The size preset is the one closest to the capture's aspect ratio. The original
        // dimensions and subject position are copied unchanged.
        MemorialPhotoComponent memorial = new MemorialPhotoComponent(
                photo.photoId(),
                photo.ownerUuid(),
                photo.ownerName(),
                photo.deathMessage(),
                photo.deathTimestamp(),
                PhotoSizePreset.closestToAspect(photo.originalWidth(), photo.originalHeight()),
                photo.originalWidth(),
                photo.originalHeight(),
                photo.subjectScreenX(),
                photo.subjectScreenY());
        ItemStack output = ModItems.MEMORIAL_PHOTO.toStack();
        output.set(ModDataComponents.MEMORIAL_PHOTO.get(), memorial);
        if (!canFitSingle(player, output)) {
            player.displayClientMessage(Component.translatable("message.funny_graveyards.inventory_full"), true);
            return false;
        }
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(graveId)) {
            // Checks again that the same photo is still attached, so two requests for the same
            // grave cannot both produce an item.
            if (lock == null || !validGuiAction(player, record, expectedRevision)
                    || record.photo() == null || !record.photo().photoId().equals(photo.photoId())) {
                return false;
            }
            ItemStack transfer = output.copy();
            // Success requires addItem to report true and to have taken the whole copy.
            if (!player.addItem(transfer) || !transfer.isEmpty()) {
                return false;
            }
            // The photo leaves the record, and the tombstone block stops showing it.
            record.extractPhoto();
            data.changed(record);
            syncPhysicalPhoto(player.server, record);
            debug("GUI photo extraction graveId=" + graveId + " photoId=" + photo.photoId());
            return true;
        }
    }

    /**
     * Only the owner of an ACTIVE grave whose revision matches may flip whether other players are
     * allowed.
     */
    public static boolean toggleAccessPreference(ServerPlayer player, UUID graveId, long expectedRevision) {
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(graveId).orElse(null);
        if (record == null || !record.ownerUuid().equals(player.getUUID())
                || record.status() != GraveStatus.ACTIVE || record.revision() != expectedRevision) {
            return false;
        }
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(graveId)) {
            if (lock == null || record.revision() != expectedRevision) {
                return false;
            }
            record.setAccess(!record.ownerAllowsOtherPlayers());
            data.changed(record);
            // The message says whether the preference applies now, or is only stored because the
            // access policy is not enforced.
            player.displayClientMessage(Component.translatable(Config.enforceGraveAccessPolicy
                    ? "message.funny_graveyards.access_preference_applied"
                    : "message.funny_graveyards.access_preference_saved"), true);
            return true;
        }
    }

    /**
     * Attaches a photo only to an ACTIVE grave that has none and that the player may access. No
     * revision is checked, but the photo and status are checked again under the lock.
     */
    public static boolean attachPhotoToGrave(ServerPlayer player, UUID graveId, TombstonePhotoComponent photo) {
        GraveSavedData data = GraveSavedData.getOrCreate(player.server);
        GraveRecord record = data.get(graveId).orElse(null);
        if (record == null || record.status() != GraveStatus.ACTIVE
                || record.photo() != null || !GraveAccessResolver.canAccess(player, record)) {
            return false;
        }
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(graveId)) {
            if (lock == null || record.photo() != null || record.status() != GraveStatus.ACTIVE) {
                return false;
            }
            record.setPhoto(photo);
            data.changed(record);
            return true;
        }
    }

    /**
     * Shared gate for GUI actions: the record exists, is ACTIVE, matches the client's revision,
     * and the player may access it.
     */
    private static boolean validGuiAction(ServerPlayer player, GraveRecord record, long expectedRevision) {
        return record != null && record.status() == GraveStatus.ACTIVE
                && record.revision() == expectedRevision && GraveAccessResolver.canAccess(player, record);
    }

    /**
     * True if any main inventory slot is empty, or holds the same item and components with room
     * for one more. Armor and offhand slots are not checked.
     */
    private static boolean canFitSingle(ServerPlayer player, ItemStack output) {
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, output)
                    && stack.getCount() < stack.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty stacks are skipped; a stack the inventory refuses is dropped at the player.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!stack.isEmpty() && !player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Each active provider receives only the entries whose providerId string equals its own id.
     * Those entries are replaced in the list by the provider's reported remainder.
     */
    private static void restoreExternalEntries(ServerPlayer player, List<GraveItemEntry> entries) {
        if (!Config.enableExternalInventoryProviders) {
            return;
        }
        for (GraveInventoryProvider provider : GraveInventoryProviders.activeProviders()) {
            List<GraveItemEntry> matching = entries.stream()
                    .filter(entry -> provider.providerId().toString().equals(entry.providerId()))
                    .toList();
            if (matching.isEmpty()) {
                continue;
            }
            GraveInventoryProvider.RestoreResult result = provider.restoreEntries(player, matching);
            // Entries the provider could not restore stay in the list and are handed out by the caller.
            entries.removeAll(matching);
            entries.addAll(result.remaining());
        }
    }

    /**
     * Clears the photo on the tombstone block when its chunk is loaded and the block entity
     * belongs to this grave; apart from that it does nothing.
     */
    private static void syncPhysicalPhoto(MinecraftServer server, GraveRecord record) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, record.dimension()));
        if (level != null && level.hasChunkAt(record.gravePosition())
                && level.getBlockEntity(record.gravePosition()) instanceof DeathTombstoneBlockEntity tombstone
                && record.graveId().equals(tombstone.getGraveId())) {
            tombstone.clearPhoto();
        }
    }

    /**
     * Decides where a grave ends up. Once a record has left both pending states this returns at
     * once, so a second caller does nothing.
     */
    private static void finalizeGrave(MinecraftServer server, GraveRecord record, PendingCapture pending) {
        if (!isPendingPlacement(record)) {
            return;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(record.ownerUuid());
        // Placement needs both the pending snapshot and the owner online. Otherwise the record is
        // marked as a placement failure at its planned position.
        if (pending != null && owner != null) {
            GravePlacementResolver.Result plan = GravePlacementResolver.resolve(server, owner, pending.snapshot);
            record.setPosition(plan.dimension().location(), plan.position());
            ServerLevel level = server.getLevel(plan.dimension());
            Direction facing = plan.facing();
            BlockPos position = plan.position();
            TombstonePhotoComponent displayPhoto = record.photo();
            // placeGrave runs only if the level exists, the resolver found a physical candidate,
            // placement is enabled in config, and the structure fits. If any check fails, placed
            // is empty and the failure branch runs.
            Optional<BlockPos> placed = level != null && plan.physicalCandidate()
                    && Config.enableTombstonePlacement
                    && DeathTombstoneBlock.canPlaceStructure(level, position, facing)
                    ? DeathTombstoneBlock.placeGrave(level, position, facing, displayPhoto, record.graveId())
                    : Optional.empty();
            if (placed.isPresent()) {
                // The actual placed position replaces the planned one set just above.
                record.setPosition(level.dimension().location(), placed.get());
                record.setPlacementResult(true, "", plan.attemptedPositions());
                record.setStatus(GraveStatus.ACTIVE);
            } else {
                // If the resolver gave no reason, the failure is attributed to the block placement
                // step.
                String reason = plan.failureReason().isBlank()
                        ? "physical block placement returned false"
                        : plan.failureReason();
                record.setPlacementResult(false, reason, plan.attemptedPositions());
                record.setStatus(Config.allowRemoteRecoveryWithoutPhysicalGrave
                        ? GraveStatus.REMOTE_RECOVERABLE
                        : GraveStatus.ORPHANED);
            }
            GraveSavedData.getOrCreate(server).changed(record);
            // The pending entry is kept while no photo is attached, so acceptPhoto can still match
            // a late screenshot; step 2 of tick removes it on timeout.
            if (record.photo() != null && record.photo().hasPhoto()) {
                removePending(record.photoId(), record.ownerUuid());
            }
            debug("finalized graveId=" + record.graveId() + " status=" + record.status()
                    + " physical=" + record.physicalGravePresent() + " position=" + record.dimension()
                    + " " + record.gravePosition() + " items=" + record.totalItemCount()
                    + " failure=" + record.placementFailureReason());
        } else {
            record.setPlacementResult(false, "placement context was unavailable",
                    List.of(record.gravePosition()));
            record.setStatus(Config.allowRemoteRecoveryWithoutPhysicalGrave
                    ? GraveStatus.REMOTE_RECOVERABLE
                    : GraveStatus.ORPHANED);
            GraveSavedData.getOrCreate(server).changed(record);
        }
    }

    /**
     * Both pending statuses count as not yet placed.
     */
    private static boolean isPendingPlacement(GraveRecord record) {
        return record.status() == GraveStatus.PENDING_PLACEMENT || record.status() == GraveStatus.PENDING_CAPTURE;
    }

    /**
     * Works on a copy, so the source stack is not changed. It first tops up existing entries with
     * the same item and components, then appends entries of at most max stack size until
     * graveInventorySlots is reached. For example, 100 arrows with a 64 cap into an empty grave
     * with 2 slots gives entries of 64 and 36 and an empty remainder; with 1 slot the remainder is
     * 36.
     */
    private static ItemStack insert(GraveRecord record, ItemStack source, ClassifiedSource classified) {
        ItemStack remainder = source.copy();
        for (int index = 0; index < record.itemEntries().size() && !remainder.isEmpty(); index++) {
            GraveItemEntry entry = record.itemEntries().get(index);
            ItemStack stored = entry.stack();
            if (ItemStack.isSameItemSameComponents(stored, remainder)
                    && stored.getCount() < stored.getMaxStackSize()) {
                int move = Math.min(remainder.getCount(), stored.getMaxStackSize() - stored.getCount());
                ItemStack merged = stored.copy();
                merged.grow(move);
                record.itemEntries().set(index, entry.withStack(merged));
                remainder.shrink(move);
            }
        }
        while (!remainder.isEmpty() && record.itemEntries().size() < Config.graveInventorySlots) {
            int move = Math.min(remainder.getCount(), remainder.getMaxStackSize());
            ItemStack stored = remainder.copyWithCount(move);
            // The last argument is the list size before adding, which is the new entry's index.
            record.itemEntries().add(new GraveItemEntry(
                    stored,
                    classified.source,
                    classified.providerId,
                    classified.slotType,
                    classified.slotIndex,
                    record.itemEntries().size()));
            remainder.shrink(move);
        }
        return remainder;
    }

    /**
     * Asks each active provider for its items and stores only entries that fit whole. The provider
     * is then told to remove exactly the entries that were stored. If a provider throws, the
     * record's entries are restored to the state before that provider, and rollback receives the
     * entries accepted so far.
     */
    private static void captureExternalInventories(ServerPlayer player, GraveRecord record, DamageSource damageSource) {
        if (!Config.enableExternalInventoryProviders) {
            return;
        }
        GraveInventoryProvider.DeathContext context = new GraveInventoryProvider.DeathContext(
                false,
                player.serverLevel().getGameTime(),
                damageSource);
        for (GraveInventoryProvider provider : GraveInventoryProviders.activeProviders()) {
            List<GraveItemEntry> accepted = new ArrayList<>();
            // Snapshot of the entries before this provider, used to undo its inserts if it throws.
            List<GraveItemEntry> beforeProvider = new ArrayList<>(record.itemEntries());
            try {
                Collection<GraveItemEntry> collected = provider.collectForDeath(player, context);
                for (GraveItemEntry entry : collected) {
                    // Checking whole capacity first guarantees that insert stores the full stack,
                    // so no entry is split between the grave and the provider.
                    if (entry.stack().isEmpty() || !canStoreWhole(record, entry.stack())) {
                        continue;
                    }
                    ItemStack remainder = insert(record, entry.stack(), new ClassifiedSource(
                            entry.source(),
                            entry.providerId(),
                            entry.slotType(),
                            entry.slotIndex()));
                    if (remainder.isEmpty()) {
                        accepted.add(entry);
                    }
                }
                if (!accepted.isEmpty()) {
                    provider.commitRemoval(player, accepted);
                }
            } catch (RuntimeException exception) {
                record.itemEntries().clear();
                record.itemEntries().addAll(beforeProvider);
                provider.rollback(player, accepted);
                Funny_graveyards.LOGGER.error("External grave provider {} failed during death capture",
                        provider.providerId(), exception);
            }
        }
        // Saves only if the grave holds any entries at this point.
        if (!record.itemEntries().isEmpty()) {
            GraveSavedData.getOrCreate(player.server).changed(record);
        }
    }

    /**
     * Capacity is the free room in matching entries plus the free slots times the max stack size.
     * For example, one matching entry at 50 of 64 plus 2 free slots gives 14 + 128 = 142, which is
     * enough for a stack of 100.
     */
    private static boolean canStoreWhole(GraveRecord record, ItemStack source) {
        int capacity = 0;
        for (GraveItemEntry entry : record.itemEntries()) {
            ItemStack stored = entry.stack();
            if (ItemStack.isSameItemSameComponents(stored, source)) {
                capacity += Math.max(0, stored.getMaxStackSize() - stored.getCount());
            }
        }
        capacity += Math.max(0, Config.graveInventorySlots - record.itemEntries().size())
                * source.getMaxStackSize();
        return capacity >= source.getCount();
    }

    /**
     * Returns null when the owner has no entry, or when the owner's photo id no longer has a
     * pending capture.
     */
    private static PendingCapture pendingForOwner(UUID ownerUuid) {
        UUID photoId = PENDING_PHOTO_BY_OWNER.get(ownerUuid);
        return photoId == null ? null : PENDING_BY_PHOTO.get(photoId);
    }

    /**
     * A null photo id skips the first map; the owner entry is removed either way.
     */
    private static void removePending(UUID photoId, UUID ownerUuid) {
        if (photoId != null) {
            PENDING_BY_PHOTO.remove(photoId);
        }
        PENDING_PHOTO_BY_OWNER.remove(ownerUuid);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Logs only when grave inventory debugging is enabled in config.
     */
    private static void debug(String message) {
        if (Config.debugGraveInventory) {
            Funny_graveyards.LOGGER.info("[grave-inventory] {}", message);
        }
    }

    /**
     * In-memory state for one death, from beginDeath until the last callback or timeout.
     * creationGameTime is read from the death level.
     */
    private record PendingCapture(UUID graveId, UUID photoId, UUID captureToken, UUID ownerUuid,
                                  ResourceKey<Level> dimension, DeathSnapshot snapshot,
                                  long creationGameTime, boolean keepInventory,
                                  InventoryClassifier classifier) {
    }

    private record ClassifiedSource(GraveItemSource source, String providerId, String slotType, int slotIndex) {
    }

    /**
     * Maps dropped stacks back to slots using copies of the inventory taken at death, so later
     * changes to the live inventory do not affect it.
     */
    private static final class InventoryClassifier {
        private final List<Candidate> candidates;

        private InventoryClassifier(List<Candidate> candidates) {
            this.candidates = candidates;
        }

        private static InventoryClassifier capture(ServerPlayer player) {
            List<Candidate> candidates = new ArrayList<>();
            for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
                ItemStack stack = player.getInventory().items.get(slot);
                if (!stack.isEmpty()) {
                    // Main inventory slots 0 to 8 are the hotbar; all higher slots count as main
                    // inventory.
                    GraveItemSource source = slot < 9 ? GraveItemSource.VANILLA_HOTBAR : GraveItemSource.VANILLA_MAIN;
                    candidates.add(new Candidate(stack.copy(), source, "vanilla",
                            source.name().toLowerCase(Locale.ROOT), slot, stack.getCount()));
                }
            }
            for (int slot = 0; slot < player.getInventory().armor.size(); slot++) {
                ItemStack stack = player.getInventory().armor.get(slot);
                if (!stack.isEmpty()) {
                    candidates.add(new Candidate(stack.copy(), GraveItemSource.VANILLA_ARMOR, "vanilla",
                            "armor", slot, stack.getCount()));
                }
            }
            // The offhand holds a single slot, so only its first stack is read.
            ItemStack offhand = player.getInventory().offhand.getFirst();
            if (!offhand.isEmpty()) {
                candidates.add(new Candidate(offhand.copy(), GraveItemSource.VANILLA_OFFHAND, "vanilla",
                        "offhand", 0, offhand.getCount()));
            }
            return new InventoryClassifier(candidates);
        }

        /**
         * Returns the first candidate that still has count left and matches the item and
         * components. Each match lowers that count, so identical stacks of 16 in slots 3 and 12
         * map the first 16 dropped to slot 3 and the next to slot 12. Unmatched stacks become
         * generic death drops with slot index -1.
         */
        private ClassifiedSource classify(ItemStack dropped) {
            for (Candidate candidate : candidates) {
                if (candidate.remaining > 0 && ItemStack.isSameItemSameComponents(candidate.stack, dropped)) {
                    candidate.remaining = Math.max(0, candidate.remaining - dropped.getCount());
                    return new ClassifiedSource(candidate.source, candidate.providerId, candidate.slotType,
                            candidate.slotIndex);
                }
            }
            return new ClassifiedSource(GraveItemSource.NORMAL_DEATH_DROP, "vanilla", "death_drop", -1);
        }
    }

    /**
     * remaining is the only mutable field; classify decrements it and never lets it go below zero.
     */
    private static final class Candidate {
        private final ItemStack stack;
        private final GraveItemSource source;
        private final String providerId;
        private final String slotType;
        private final int slotIndex;
        private int remaining;

        private Candidate(ItemStack stack, GraveItemSource source, String providerId, String slotType,
                          int slotIndex, int remaining) {
            this.stack = stack;
            this.source = source;
            this.providerId = providerId;
            this.slotType = slotType;
            this.slotIndex = slotIndex;
            this.remaining = remaining;
        }
    }
}
