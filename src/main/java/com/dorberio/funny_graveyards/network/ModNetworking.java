/*
 * Registers every custom payload of the mod with NeoForge and holds the server-side handling for
 * several of them. Each client-bound handler only appends its payload to a queue in
 * ClientPayloadState. Each server-bound handler first requires the sender to be a ServerPlayer,
 * then either does the work here or hands the payload to a service such as
 * ServerPhotoTransferManager or RecoveryKeyService. Single-packet death photos come in through
 * handleUpload, which checks them and stores them in DeathPhotoSavedData. They go out through
 * handleRequest, which throttles callers with two static tick maps that clear() empties.
 */
package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.death.DeathScreenshotPreviewManager;
import com.dorberio.funny_graveyards.death.PendingDeathPhoto;
import com.dorberio.funny_graveyards.death.PendingDeathPhotoManager;
import com.dorberio.funny_graveyards.grave.RecoveryKeyService;
import com.dorberio.funny_graveyards.photo.DeathPhotoCodec;
import com.dorberio.funny_graveyards.photo.DeathPhotoRecord;
import com.dorberio.funny_graveyards.photo.DeathPhotoSavedData;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoTransferManager;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ModNetworking {

    /**
     * Game tick of each player's last photo request that passed the per-player cooldown; only
     * handleRequest reads, prunes and writes it, and clear() empties it.
     */
    private static final Map<UUID, Long> LAST_PHOTO_REQUEST_TICK = new HashMap<>();
    /**
     * Game tick of the last request per player and photo pair that passed both cooldowns; entries
     * 60 or more ticks old are pruned just before each new entry is written.
     */
    private static final Map<PlayerPhotoRequestKey, Long> LAST_PHOTO_ID_REQUEST_TICK = new HashMap<>();

    private ModNetworking() {
    }

    /**
     * Drops all throttle state, so the next request from any player passes both cooldowns; the
     * maps are static and nothing else here removes every entry.
     */
    public static void clear() {
        LAST_PHOTO_REQUEST_TICK.clear();
        LAST_PHOTO_ID_REQUEST_TICK.clear();
    }

    /**
     * Pairs each payload TYPE with its codec and handler: playToClient types travel server to
     * client and playToServer types client to server. All are registered through one registrar
     * created with the version string "7", and each side decodes a packet with the codec
     * registered under its TYPE, so both sides must register the same set.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("7");

        registrar.playToClient(
                DeathScreenshotRequestS2CPayload.TYPE,
                DeathScreenshotRequestS2CPayload.STREAM_CODEC,
                ModNetworking::handleDeathScreenshotRequest
        );
        registrar.playToServer(
                DeathScreenshotSavedC2SPayload.TYPE,
                DeathScreenshotSavedC2SPayload.STREAM_CODEC,
                ModNetworking::handleDeathScreenshotSaved
        );

        registrar.playToClient(
                CaptureDeathPhotoS2CPayload.TYPE,
                CaptureDeathPhotoS2CPayload.STREAM_CODEC,
                ModNetworking::handleCapture
        );
        registrar.playToServer(
                UploadDeathPhotoC2SPayload.TYPE,
                UploadDeathPhotoC2SPayload.STREAM_CODEC,
                ModNetworking::handleUpload
        );
        registrar.playToServer(
                RequestDeathPhotoC2SPayload.TYPE,
                RequestDeathPhotoC2SPayload.STREAM_CODEC,
                ModNetworking::handleRequest
        );
        registrar.playToClient(
                SendDeathPhotoS2CPayload.TYPE,
                SendDeathPhotoS2CPayload.STREAM_CODEC,
                ModNetworking::handleSendPhoto
        );
        registrar.playToClient(
                DeathPhotoMissingS2CPayload.TYPE,
                DeathPhotoMissingS2CPayload.STREAM_CODEC,
                ModNetworking::handleMissingPhoto
        );
        registrar.playToServer(
                ChangeMemorialPhotoSizeC2SPayload.TYPE,
                ChangeMemorialPhotoSizeC2SPayload.STREAM_CODEC,
                ModNetworking::handleChangePhotoSize
        );
        registrar.playToClient(
                CopyPhotoPathS2CPayload.TYPE,
                CopyPhotoPathS2CPayload.STREAM_CODEC,
                ModNetworking::handleCopyPhotoPath
        );
        registrar.playToServer(
                BeginPhotoUploadC2SPayload.TYPE,
                BeginPhotoUploadC2SPayload.STREAM_CODEC,
                ModNetworking::handleBeginPhotoUpload
        );
        registrar.playToServer(
                PhotoUploadChunkC2SPayload.TYPE,
                PhotoUploadChunkC2SPayload.STREAM_CODEC,
                ModNetworking::handlePhotoUploadChunk
        );
        registrar.playToServer(
                FinishPhotoUploadC2SPayload.TYPE,
                FinishPhotoUploadC2SPayload.STREAM_CODEC,
                ModNetworking::handleFinishPhotoUpload
        );
        registrar.playToClient(
                PhotoUploadResultS2CPayload.TYPE,
                PhotoUploadResultS2CPayload.STREAM_CODEC,
                ModNetworking::handlePhotoUploadResult
        );
        registrar.playToClient(
                PhotoUploadReadyS2CPayload.TYPE,
                PhotoUploadReadyS2CPayload.STREAM_CODEC,
                ModNetworking::handlePhotoUploadReady
        );
        registrar.playToServer(
                RequestPhotoAssetC2SPayload.TYPE,
                RequestPhotoAssetC2SPayload.STREAM_CODEC,
                ModNetworking::handlePhotoAssetRequest
        );
        registrar.playToClient(
                BeginPhotoDownloadS2CPayload.TYPE,
                BeginPhotoDownloadS2CPayload.STREAM_CODEC,
                ModNetworking::handlePhotoDownloadBegin
        );
        registrar.playToClient(
                PhotoDownloadChunkS2CPayload.TYPE,
                PhotoDownloadChunkS2CPayload.STREAM_CODEC,
                ModNetworking::handlePhotoDownloadChunk
        );
        registrar.playToClient(
                FinishPhotoDownloadS2CPayload.TYPE,
                FinishPhotoDownloadS2CPayload.STREAM_CODEC,
                ModNetworking::handlePhotoDownloadFinish
        );
        registrar.playToClient(
                PhotoAssetMissingS2CPayload.TYPE,
                PhotoAssetMissingS2CPayload.STREAM_CODEC,
                ModNetworking::handlePhotoAssetMissing
        );
        registrar.playToClient(
                OpenRecoveryKeyScreenS2CPayload.TYPE,
                OpenRecoveryKeyScreenS2CPayload.STREAM_CODEC,
                ModNetworking::handleOpenRecoveryKey
        );
        registrar.playToServer(
                RedeemGraveKeyC2SPayload.TYPE,
                RedeemGraveKeyC2SPayload.STREAM_CODEC,
                ModNetworking::handleRedeemGraveKey
        );
        registrar.playToClient(
                RecoveryKeyResultS2CPayload.TYPE,
                RecoveryKeyResultS2CPayload.STREAM_CODEC,
                ModNetworking::handleRecoveryKeyResult
        );
        registrar.playToClient(
                CreateGraveWaypointS2CPayload.TYPE,
                CreateGraveWaypointS2CPayload.STREAM_CODEC,
                ModNetworking::handleCreateGraveWaypoint
        );
    }

    /**
     * Like every client-bound handler in this class, this one only appends the payload to a
     * ClientPayloadState queue and does no other work.
     */
    private static void handleDeathScreenshotRequest(DeathScreenshotRequestS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.DEATH_SCREENSHOT_REQUESTS.add(payload);
    }

    /**
     * Server-bound handlers ignore a payload whose context player is not a ServerPlayer; this one
     * passes the screenshot result to DeathScreenshotPreviewManager.
     */
    private static void handleDeathScreenshotSaved(DeathScreenshotSavedC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            DeathScreenshotPreviewManager.acceptResult(player, payload);
        }
    }

    private static void handleCapture(CaptureDeathPhotoS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.CAPTURE_REQUESTS.add(payload);
    }

    private static void handleSendPhoto(SendDeathPhotoS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_RESPONSES.add(payload);
    }

    private static void handleMissingPhoto(DeathPhotoMissingS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.MISSING_RESPONSES.add(payload);
    }

    /**
     * Changes the size preset of the memorial photo in the hand the client names. An unknown
     * preset name is dropped without a log line, while an item lacking the MEMORIAL_PHOTO
     * component or holding a different photoId is logged and left unchanged.
     */
    private static void handleChangePhotoSize(ChangeMemorialPhotoSizeC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            Optional<PhotoSizePreset> preset = PhotoSizePreset.fromName(payload.sizePreset());
            if (preset.isEmpty()) {
                return;
            }

            // offhand=true selects the off hand, otherwise the main hand, so the id check below
            // reads whichever stack the client pointed at.
            InteractionHand hand = payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack stack = player.getItemInHand(hand);
            MemorialPhotoComponent photo = stack.get(ModDataComponents.MEMORIAL_PHOTO.get());
            if (photo == null || !photo.photoId().equals(payload.photoId())) {
                Funny_graveyards.LOGGER.warn("Rejected memorial photo size update from {}: held item/photoId mismatch",
                        player.getGameProfile().getName());
                return;
            }

            // Stores the component returned by withSizePreset back on the same stack, then marks
            // the player's inventory as changed.
            stack.set(ModDataComponents.MEMORIAL_PHOTO.get(), photo.withSizePreset(preset.get()));
            player.getInventory().setChanged();
        }
    }

    private static void handleCopyPhotoPath(CopyPhotoPathS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.COPY_PATH_REQUESTS.add(payload);
    }

    /**
     * The three upload handlers and the asset request pass their payload straight to
     * ServerPhotoTransferManager; this class keeps no state for those transfers.
     */
    private static void handleBeginPhotoUpload(BeginPhotoUploadC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            ServerPhotoTransferManager.beginUpload(player, payload);
        }
    }

    private static void handlePhotoUploadChunk(PhotoUploadChunkC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            ServerPhotoTransferManager.acceptChunk(player, payload);
        }
    }

    private static void handleFinishPhotoUpload(FinishPhotoUploadC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            ServerPhotoTransferManager.finishUpload(player, payload);
        }
    }

    /**
     * Only payload.photoId() is passed on; no other field of the request is read here.
     */
    private static void handlePhotoAssetRequest(RequestPhotoAssetC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            ServerPhotoTransferManager.sendPhoto(player, payload.photoId());
        }
    }

    private static void handlePhotoUploadResult(PhotoUploadResultS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_UPLOAD_RESULTS.add(payload);
    }

    private static void handlePhotoUploadReady(PhotoUploadReadyS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_UPLOAD_READY.add(payload);
    }

    private static void handlePhotoDownloadBegin(BeginPhotoDownloadS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_DOWNLOAD_BEGINS.add(payload);
    }

    private static void handlePhotoDownloadChunk(PhotoDownloadChunkS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_DOWNLOAD_CHUNKS.add(payload);
    }

    private static void handlePhotoDownloadFinish(FinishPhotoDownloadS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_DOWNLOAD_FINISHES.add(payload);
    }

    private static void handlePhotoAssetMissing(PhotoAssetMissingS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.PHOTO_ASSET_MISSING.add(payload);
    }

    private static void handleOpenRecoveryKey(OpenRecoveryKeyScreenS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.OPEN_RECOVERY_KEY_SCREENS.add(payload);
    }

    /**
     * Redemption is left entirely to RecoveryKeyService, called with the sending player and the
     * raw payload.
     */
    private static void handleRedeemGraveKey(RedeemGraveKeyC2SPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            RecoveryKeyService.redeem(player, payload);
        }
    }

    private static void handleRecoveryKeyResult(RecoveryKeyResultS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.RECOVERY_KEY_RESULTS.add(payload);
    }

    private static void handleCreateGraveWaypoint(CreateGraveWaypointS2CPayload payload, IPayloadContext context) {
        ClientPayloadState.GRAVE_WAYPOINT_REQUESTS.add(payload);
    }


    /**
     * Accepts a whole death photo sent in one packet. The checks run in a fixed order: payload
     * shape and configured size, then a pending request from PendingDeathPhotoManager, then a full
     * decode, then a duplicate-id check. Any failure logs and returns before DeathPhotoSavedData
     * is written.
     */
    private static void handleUpload(UploadDeathPhotoC2SPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        if (!validUploadPayload(payload)) {
            Funny_graveyards.LOGGER.warn("Rejected invalid death photo upload from {} photoId={} size={} dims={}x{} format={}",
                    player.getGameProfile().getName(), payload.photoId(), payload.compressedImageData().length,
                    payload.width(), payload.height(), payload.formatVersion());
            return;
        }

        // The pending request supplies the death snapshot and the tombstone location; an upload
        // with no matching request is refused even when its image is valid.
        Optional<PendingDeathPhoto> pending = PendingDeathPhotoManager.consume(player, payload);
        if (pending.isEmpty()) {
            Funny_graveyards.LOGGER.warn("Rejected death photo upload without pending request from {} photoId={}",
                    player.getGameProfile().getName(), payload.photoId());
            return;
        }

        // Besides validate in validUploadPayload, the data is decoded to ARGB pixels here; an
        // empty Optional counts as corrupt, and the decoded pixels are not kept.
        if (DeathPhotoCodec.decodeToArgbOptional(payload.width(), payload.height(), payload.formatVersion(),
                payload.compressedImageData(), payload.fallback(), Config.maxCompressedPhotoBytes).isEmpty()) {
            Funny_graveyards.LOGGER.warn("Rejected corrupt death photo upload from {} photoId={} size={}",
                    player.getGameProfile().getName(), payload.photoId(), payload.compressedImageData().length);
            return;
        }

        PendingDeathPhoto request = pending.get();
        DeathPhotoSavedData data = DeathPhotoSavedData.getOrCreate(player.server);
        // An id already stored keeps its existing record; the second upload is only logged at
        // debug level.
        if (data.hasPhoto(payload.photoId())) {
            Funny_graveyards.LOGGER.debug("Ignoring duplicate death photo upload {} from {}",
                    payload.photoId(), player.getGameProfile().getName());
            return;
        }

        // Owner, death message, place and time of death come from the pending snapshot, and now is
        // the upload time. The pixel count is width * height, so a 4x3 image would give 12.
        long now = System.currentTimeMillis();
        DeathPhotoRecord record = new DeathPhotoRecord(
                payload.photoId(),
                request.snapshot().ownerUuid(),
                request.snapshot().ownerName(),
                request.snapshot().deathMessage(),
                request.snapshot().dimension(),
                request.snapshot().deathPos(),
                request.snapshot().timestampMillis(),
                now,
                payload.width(),
                payload.height(),
                payload.formatVersion(),
                payload.compressedImageData(),
                payload.width() * payload.height(),
                payload.fallback()
        );

        data.putPhoto(record);

        // The photo is saved before the tombstone is looked up, so it is kept even when the
        // dimension lookup returns null or the block there is not a DeathTombstoneBlockEntity;
        // only a matching tombstone gets its photo flag set.
        ServerLevel tombstoneLevel = player.server.getLevel(request.tombstoneDimension());
        if (tombstoneLevel != null && tombstoneLevel.getBlockEntity(request.tombstonePos()) instanceof DeathTombstoneBlockEntity tombstone) {
            tombstone.setHasPhoto(true);
        }
    }

    /**
     * Any size other than the configured photoWidth by photoHeight is refused before the codec
     * runs; DeathPhotoCodec.validate then decides using the format version, the data and
     * Config.maxCompressedPhotoBytes.
     */
    private static boolean validUploadPayload(UploadDeathPhotoC2SPayload payload) {
        if (payload.width() != Config.photoWidth || payload.height() != Config.photoHeight) {
            return false;
        }
        return DeathPhotoCodec.validate(payload.width(), payload.height(), payload.formatVersion(),
                payload.compressedImageData(), Config.maxCompressedPhotoBytes);
    }

    /**
     * Serves a stored death photo as one SendDeathPhotoS2CPayload, or answers with
     * DeathPhotoMissingS2CPayload when the id is unknown or the stored data fails validation. Two
     * cooldowns apply: 20 ticks per player across all photos, and 60 ticks per player and photo. A
     * throttled request gets no reply at all.
     */
    private static void handleRequest(RequestDeathPhotoC2SPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Throttle per player, then per player and photo
        long gameTime = player.serverLevel().getGameTime();
        // A missing entry defaults to -200, far enough back that a first request passes both
        // cooldowns; at tick 5, for example, 5 - (-200) = 205.
        long lastRequest = LAST_PHOTO_REQUEST_TICK.getOrDefault(player.getUUID(), -200L);
        // Example: after a request is accepted at tick 100, one at tick 115 is refused (15 < 20)
        // and one at tick 120 passes.
        if (gameTime - lastRequest < 20L) {
            Funny_graveyards.LOGGER.debug("Throttled death photo request from {} photoId={} reason=playerCooldown",
                    player.getGameProfile().getName(), payload.photoId());
            return;
        }
        // The player cooldown is recorded before the per-photo check, so a request refused by the
        // photo cooldown still restarts the player cooldown.
        // Entries whose cooldown has run out are dropped, so the maps keep only recent requests.
        LAST_PHOTO_REQUEST_TICK.values().removeIf(tick -> gameTime - tick >= 20L);
        LAST_PHOTO_REQUEST_TICK.put(player.getUUID(), gameTime);

        // Keying by player and photo lets one player fetch different photos after only the 20-tick
        // wait. Example: photo A accepted at tick 100 and asked for again at 130 passes the player
        // check (30 >= 20) but is refused here (30 < 60).
        PlayerPhotoRequestKey key = new PlayerPhotoRequestKey(player.getUUID(), payload.photoId());
        long lastPhotoRequest = LAST_PHOTO_ID_REQUEST_TICK.getOrDefault(key, -200L);
        if (gameTime - lastPhotoRequest < 60L) {
            Funny_graveyards.LOGGER.debug("Throttled death photo request from {} photoId={} reason=photoCooldown",
                    player.getGameProfile().getName(), payload.photoId());
            return;
        }
        LAST_PHOTO_ID_REQUEST_TICK.values().removeIf(tick -> gameTime - tick >= 60L);
        LAST_PHOTO_ID_REQUEST_TICK.put(key, gameTime);

        DeathPhotoSavedData data = DeathPhotoSavedData.getOrCreate(player.server);
        Optional<DeathPhotoRecord> record = data.getPhoto(payload.photoId());

        if (record.isPresent()) {
            DeathPhotoRecord value = record.get();
            // Stored bytes are checked again against the current limits before sending, so a
            // record that no longer passes, for instance after the limit is lowered, is answered
            // as missing.
            if (DeathPhotoCodec.validate(value.width(), value.height(), value.formatVersion(),
                    value.compressedImageData(), Config.maxCompressedPhotoBytes)) {
                PacketDistributor.sendToPlayer(player, new SendDeathPhotoS2CPayload(
                        value.photoId(),
                        value.width(),
                        value.height(),
                        value.formatVersion(),
                        value.compressedImageData(),
                        value.fallback()
                ));
                // Only a photo that was actually sent is touched; unknown or invalid ids leave the
                // saved data as it was.
                data.touchPhoto(value.photoId());
            } else {
                Funny_graveyards.LOGGER.warn("Refusing to send invalid stored death photo {}", payload.photoId());
                PacketDistributor.sendToPlayer(player, new DeathPhotoMissingS2CPayload(payload.photoId()));
            }
        } else {
            PacketDistributor.sendToPlayer(player, new DeathPhotoMissingS2CPayload(payload.photoId()));
        }
    }

    /**
     * Records compare by both UUIDs, which lets this serve as the HashMap key for the per-photo
     * cooldown.
     */
    private record PlayerPhotoRequestKey(UUID playerId, UUID photoId) {
    }
}
