/*
 * Handles player deaths on the server. It captures a DeathSnapshot and routes it down one of two
 * pipelines chosen by config flags, which are read again on every death. The screenshot prototype
 * hands the snapshot to DeathScreenshotPreviewManager and stops there. Otherwise the legacy
 * pipeline places a tombstone or, failing that, gives a tombstone item, then can register a
 * pending photo and ask the dying player's client to capture it.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class DeathEventHandler {
    /**
     * Stored as killerUuid whenever the damage source has no entity.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private DeathEventHandler() {
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        // Only uncanceled deaths of server-side players go on; mobs, canceled events and
        // client-side calls stop here.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        DeathSnapshot snapshot = createSnapshot(player, event.getSource());
        // The prototype flag wins: when it is on, the legacy pipeline never runs, whatever its own
        // flag says.
        if (Config.enableDeathScreenshotPrototype) {
            DeathScreenshotPreviewManager.placeAndRequest(player, snapshot, event.getSource());
            return;
        }

        if (!Config.enableLegacyTombstonePipeline) {
            return;
        }

        Optional<BlockPos> tombstonePos = TombstonePlacementService.place(player.serverLevel(), snapshot);
        if (tombstonePos.isPresent()) {
            if (Config.enableDeathPhotoCapture) {
                // The pending entry is added before the request goes out, so it already exists
                // when the client answers.
                PendingDeathPhotoManager.add(player, snapshot, tombstonePos.get());
                sendCaptureRequest(player, snapshot);
            }
        } else if (Config.giveItemIfPlacementFails) {
            // The item carries the snapshot's memory with hasPhoto false. If the inventory has no
            // room, the item is dropped at the player.
            ItemStack stack = DeathTombstoneBlock.stackFromMemory(snapshot.memory(false));
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
            if (Config.enableDeathPhotoCapture) {
                // No tombstone exists here, so the pending photo is recorded against the death
                // position.
                PendingDeathPhotoManager.add(player, snapshot, snapshot.deathPos());
                sendCaptureRequest(player, snapshot);
            }
        }
    }

    /**
     * Gathers what later stages need at the moment of death. A fresh random photoId names this
     * death. With no killer entity, the killer fields become -1, the nil UUID, empty strings and
     * zero coordinates, and hasKillerPosition is false. Game time and wall-clock milliseconds are
     * both stored, and the camera seed comes from the player's random source.
     */
    private static DeathSnapshot createSnapshot(ServerPlayer player, DamageSource source) {
        UUID photoId = UUID.randomUUID();
        ServerLevel level = player.serverLevel();
        BlockPos deathPos = player.blockPosition();
        String deathMessage = deathMessage(player, source);
        DeathCauseCategory category = DeathCauseCategory.fromDamageSource(source);
        Entity killer = source.getEntity();
        int killerId = killer == null ? -1 : killer.getId();
        UUID killerUuid = killer == null ? NIL_UUID : killer.getUUID();
        String killerType = killer == null ? "" : entityTypeId(killer);
        String killerName = killer == null ? "" : killer.getDisplayName().getString();
        String damageSourceType = source.type().msgId();
        DeathVisualSnapshot visualSnapshot = DeathVisualSnapshot.fromPlayer(player, level.dimension().location(), category.name());
        long gameTime = level.getGameTime();

        return new DeathSnapshot(
                photoId,
                player.getUUID(),
                player.getGameProfile().getName(),
                deathMessage,
                category.name(),
                level.dimension().location().toString(),
                deathPos,
                visualSnapshot,
                player.getYRot(),
                player.getXRot(),
                killerId,
                killerUuid,
                killerType,
                killerName,
                damageSourceType,
                killer != null,
                killer == null ? 0.0D : killer.getX(),
                killer == null ? 0.0D : killer.getY(),
                killer == null ? 0.0D : killer.getZ(),
                gameTime,
                System.currentTimeMillis(),
                player.getRandom().nextInt()
        );
    }

    /**
     * Copies the snapshot into the payload field by field; the fixed false and "auto" arguments
     * are the same on every request sent from here.
     */
    private static void sendCaptureRequest(ServerPlayer player, DeathSnapshot snapshot) {
        PacketDistributor.sendToPlayer(player, new CaptureDeathPhotoS2CPayload(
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
                false,
                "auto",
                snapshot.hasKillerPosition(),
                snapshot.killerX(),
                snapshot.killerY(),
                snapshot.killerZ()
        ));
    }

    /**
     * With funny epitaphs on, the first case-sensitive match in the order fall, lava, explosion,
     * arrow picks a fixed line; for example msg id "arrow" gives "Got sniped". Anything else, or
     * the flag off, uses the combat tracker's death message.
     */
    private static String deathMessage(ServerPlayer player, DamageSource source) {
        if (Config.allowFunnyEpitaphs) {
            String msgId = source.type().msgId();
            if (msgId.contains("fall")) {
                return "Forgot gravity exists";
            }
            if (msgId.contains("lava")) {
                return "Tried to swim in lava";
            }
            if (msgId.contains("explosion")) {
                return "Went out with a bang";
            }
            if (msgId.contains("arrow")) {
                return "Got sniped";
            }
        }

        return player.getCombatTracker().getDeathMessage().getString();
    }

    /**
     * Returns the registry id of the entity's type, or an empty string when the type has no key.
     */
    private static String entityTypeId(Entity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key == null ? "" : key.toString();
    }
}
