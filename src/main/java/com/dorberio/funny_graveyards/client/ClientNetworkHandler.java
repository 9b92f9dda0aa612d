/*
 * Client-thread dispatcher for payloads that the network layer leaves in ClientPayloadState
 * queues. drainPayloads runs once per client tick from ClientEvents. It advances a local tick
 * counter and the photo transfer manager, then empties each queue in a fixed order: recovery key
 * screens, key results, waypoint requests, photo data, missing-photo notices, clipboard paths and
 * legacy capture requests. Capture requests wait as pending captures until their due tick, then
 * either send the rendered photo to the server or, for debug requests, report to chat. On logout,
 * clearClientState resets every queue and the photo caches.
 */
package com.dorberio.funny_graveyards.client;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoAssetRepository;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoTransferManager;
import com.dorberio.funny_graveyards.client.render.DeathPhotoOffscreenRenderer;
import com.dorberio.funny_graveyards.client.render.DeathPhotoTextureCache;
import com.dorberio.funny_graveyards.client.screen.RecoveryKeyScreen;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;
import com.dorberio.funny_graveyards.network.ClientPayloadState;
import com.dorberio.funny_graveyards.network.CopyPhotoPathS2CPayload;
import com.dorberio.funny_graveyards.network.CreateGraveWaypointS2CPayload;
import com.dorberio.funny_graveyards.network.DeathPhotoMissingS2CPayload;
import com.dorberio.funny_graveyards.network.OpenRecoveryKeyScreenS2CPayload;
import com.dorberio.funny_graveyards.network.RecoveryKeyResultS2CPayload;
import com.dorberio.funny_graveyards.network.SendDeathPhotoS2CPayload;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class ClientNetworkHandler {
    /**
     * One-tick delay used when same-moment capture is off in the client config, so the capture
     * runs on the next drain.
     */
    private static final int FALLBACK_CAPTURE_DELAY_TICKS = 1;

    private static final Queue<PendingClientCapture> PENDING_CAPTURES = new ArrayDeque<>();
    /**
     * Counts drainPayloads calls and is never reset, even on logout. Due ticks are absolute values
     * of this counter.
     */
    private static long clientTicks;

    private ClientNetworkHandler() {
    }

    public static void drainPayloads() {
        clientTicks++;
        ClientPhotoTransferManager.tick();
        OpenRecoveryKeyScreenS2CPayload openKey;
        // Screens are opened before results are drained, so a result arriving in the same tick
        // finds the new RecoveryKeyScreen. A result with no such screen open is dropped.
        while ((openKey = ClientPayloadState.OPEN_RECOVERY_KEY_SCREENS.poll()) != null) {
            Minecraft.getInstance().setScreen(new RecoveryKeyScreen(openKey.key(), openKey.offhand()));
        }
        RecoveryKeyResultS2CPayload keyResult;
        while ((keyResult = ClientPayloadState.RECOVERY_KEY_RESULTS.poll()) != null) {
            if (Minecraft.getInstance().screen instanceof RecoveryKeyScreen screen) {
                screen.acceptResult(keyResult);
            }
        }
        CreateGraveWaypointS2CPayload waypoint;
        while ((waypoint = ClientPayloadState.GRAVE_WAYPOINT_REQUESTS.poll()) != null) {
            GraveWaypointService.createOrCopy(waypoint.key());
        }
        SendDeathPhotoS2CPayload response;
        while ((response = ClientPayloadState.PHOTO_RESPONSES.poll()) != null) {
            DeathPhotoTextureCache.put(response.photoId(), response.width(), response.height(),
                    response.formatVersion(), response.compressedImageData(), response.fallback());
        }
        DeathPhotoMissingS2CPayload missing;
        while ((missing = ClientPayloadState.MISSING_RESPONSES.poll()) != null) {
            DeathPhotoTextureCache.markMissing(missing.photoId());
        }
        CopyPhotoPathS2CPayload copyPath;
        while ((copyPath = ClientPayloadState.COPY_PATH_REQUESTS.poll()) != null) {
            var minecraft = Minecraft.getInstance();
            // The path is normalized and must stay inside the photos folder under the game
            // directory. A name like ../options.txt normalizes outside it, fails startsWith and
            // copies nothing.
            var root = minecraft.gameDirectory.toPath().resolve("funny_graveyards_photos").toAbsolutePath().normalize();
            var file = root.resolve(copyPath.pngFileName()).toAbsolutePath().normalize();
            if (file.startsWith(root)) {
                minecraft.keyboardHandler.setClipboard(file.toString());
                if (ClientConfig.showShortClipboardActionbar && minecraft.player != null) {
                    minecraft.player.displayClientMessage(Component.translatable("message.funny_graveyards.photo_path_copied"), true);
                }
            }
        }
        CaptureDeathPhotoS2CPayload request;
        while ((request = ClientPayloadState.CAPTURE_REQUESTS.poll()) != null) {
            // With the legacy pipeline disabled in the common config, requests are logged and
            // discarded instead of queued.
            if (!Config.enableLegacyTombstonePipeline) {
                Funny_graveyards.LOGGER.warn("Ignored legacy death-photo request {} because the legacy pipeline is disabled",
                        request.photoId());
                continue;
            }
            // Example: at clientTicks 100, a request is due at 100 with same-moment capture and
            // runs in the loop below during this same call. Otherwise it is due at 101 and runs on
            // the next tick.
            long delay = ClientConfig.useRealSameMomentCapture ? 0L : FALLBACK_CAPTURE_DELAY_TICKS;
            PENDING_CAPTURES.add(new PendingClientCapture(request, clientTicks + delay));
        }
        // The loop stops at the first capture not yet due, which relies on entries being queued in
        // due-tick order.
        while (!PENDING_CAPTURES.isEmpty() && PENDING_CAPTURES.peek().dueTick() <= clientTicks) {
            PendingClientCapture capture = PENDING_CAPTURES.poll();
            CaptureDeathPhotoS2CPayload payload = capture.payload();
            // Debug captures report the fallback, quality and compressed size in chat and never
            // reach the server.
            if (payload.debugOnly()) {
                DeathPhotoOffscreenRenderer.DebugCaptureResult result = DeathPhotoOffscreenRenderer.captureDebug(payload);
                var minecraft = Minecraft.getInstance();
                if (minecraft.player != null) {
                    String message = result.success() ? "Debug capture finished" : "Debug capture failed";
                    minecraft.player.displayClientMessage(Component.literal(message + ": fallback=" + result.fallbackUsed()
                            + ", reason=" + result.fallbackReason() + ", quality=" + result.qualityReason()
                            + ", bytes=" + result.compressedSize()), false);
                }
                continue;
            }
            // A non-empty capture result is sent to the server; an empty one sends nothing.
            DeathPhotoOffscreenRenderer.capture(payload).ifPresent(photoPayload ->
                    PacketDistributor.sendToServer(photoPayload));
        }
    }

    public static void clearClientState() {
        PENDING_CAPTURES.clear();
        ClientPayloadState.CAPTURE_REQUESTS.clear();
        ClientPayloadState.PHOTO_RESPONSES.clear();
        ClientPayloadState.MISSING_RESPONSES.clear();
        ClientPayloadState.COPY_PATH_REQUESTS.clear();
        DeathPhotoTextureCache.clear();
        DeathPhotoOffscreenRenderer.close();
        ClientPhotoTransferManager.clear();
        ClientPhotoAssetRepository.instance().clear();
        ClientPayloadState.OPEN_RECOVERY_KEY_SCREENS.clear();
        ClientPayloadState.RECOVERY_KEY_RESULTS.clear();
        ClientPayloadState.GRAVE_WAYPOINT_REQUESTS.clear();
    }

    private record PendingClientCapture(CaptureDeathPhotoS2CPayload payload, long dueTick) {
    }
}
