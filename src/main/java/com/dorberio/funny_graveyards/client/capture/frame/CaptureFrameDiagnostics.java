/*
 * Formats one capture attempt as a plain-text report of key=value lines. It combines the server
 * request payload, the client-side attempt data, the failure outcome, the PNG path and
 * pre-formatted performance lines. Rendered entities are flattened into one comma-separated line,
 * and floating values get four decimals in a locale-independent format.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CaptureFrameDiagnostics {
    private CaptureFrameDiagnostics() {
    }

    /**
     * failureDetail and performanceLines are inserted as given, and performanceLines may itself
     * span several lines. pngPath must not be null, because captureSuccess calls isBlank on it.
     */
    public static String buildReport(
            DeathScreenshotRequestS2CPayload payload,
            AttemptData attempt,
            FullFrameCaptureFailure failure,
            String failureDetail,
            String pngPath,
            long completedAtEpochMillis,
            String performanceLines,
            boolean pboUsed) {
        StringBuilder rendered = new StringBuilder();
        for (Map.Entry<UUID, String> entry : attempt.renderedLivingEntities().entrySet()) {
            // A separator goes before every entry except the first, giving "id[value], id[value]".
            // An empty map leaves nothing after the equals sign.
            if (!rendered.isEmpty()) {
                rendered.append(", ");
            }
            rendered.append(entry.getKey()).append('[').append(entry.getValue()).append(']');
        }

        // Lines are joined with the platform separator and one more separator is appended at the
        // end. deltaTicks is captureClientTick minus deathClientTick; for example, 120 and 100
        // give 20. captureSuccess is true only for failure NONE with a non-blank pngPath, so a
        // path that was written alongside a failure still reports false. imageModified,
        // brightnessNormalization and waterTranslucentValidation carry the same fixed values in
        // every report.
        return String.join(System.lineSeparator(),
                "Funny Graveyards - Complete Normal Frame Capture",
                "timestamp=" + Instant.ofEpochMilli(completedAtEpochMillis),
                "captureId=" + payload.captureId(),
                "debugCapture=" + payload.debugCapture(),
                "serverRequestGameTime=" + payload.requestGameTime(),
                "dimension=" + payload.dimension(),
                "deathPos=" + payload.deathPos().toShortString(),
                "deathCause=" + payload.deathCauseCategory(),
                "attempt=" + attempt.attempt(),
                "stateAtReadback=" + attempt.stateAtReadback(),
                "deathClientTick=" + attempt.deathClientTick(),
                "captureClientTick=" + attempt.captureClientTick(),
                "deltaTicks=" + (attempt.captureClientTick() - attempt.deathClientTick()),
                "renderFrameId=" + attempt.renderFrameId(),
                "player=" + payload.ownerName(),
                "localPlayerUuid=" + attempt.localPlayerUuid(),
                "playerPosition=" + attempt.playerPosition(),
                "localPlayerDeathTime=" + attempt.localPlayerDeathTime(),
                "expectedDeathTime=" + attempt.expectedDeathTime(),
                "playerRenderedInCaptureFrame=" + attempt.playerRenderedInCaptureFrame(),
                "renderedLivingEntityCount=" + attempt.renderedLivingEntities().size(),
                "renderedLivingEntities=" + rendered,
                "cameraPosition=" + attempt.cameraPosition(),
                "cameraTarget=" + attempt.cameraTarget(),
                "cameraYaw=" + decimal(attempt.cameraYaw()),
                "cameraPitch=" + decimal(attempt.cameraPitch()),
                "cameraFov=" + decimal(attempt.cameraFov()),
                "cameraClear=" + attempt.cameraClear(),
                "visibleTargetRays=" + attempt.visibleTargetRays(),
                "debugRendererSuppressed=" + attempt.debugRendererSuppressed(),
                "entityHitboxesSuppressed=" + attempt.entityHitboxesSuppressed(),
                "chunkBordersWereEnabled=" + attempt.chunkBordersWereEnabled(),
                "graphicsMode=" + attempt.graphicsMode(),
                "framebufferClass=" + attempt.framebufferClass(),
                "framebufferWidth=" + attempt.framebufferWidth(),
                "framebufferHeight=" + attempt.framebufferHeight(),
                "mainTargetRead=" + attempt.mainTargetRead(),
                "readbackPoint=" + attempt.readbackPoint(),
                "pboReadback=" + pboUsed,
                "postChainActive=" + attempt.postChainActive(),
                "shaderModDetected=" + attempt.shaderModDetected(),
                "shaderPackActive=" + attempt.shaderPackActive(),
                "currentReadFramebufferId=" + attempt.currentReadFramebufferId(),
                "currentDrawFramebufferId=" + attempt.currentDrawFramebufferId(),
                "mainFramebufferId=" + attempt.mainFramebufferId(),
                "selectedFramebufferId=" + attempt.selectedFramebufferId(),
                "pixelVariance=" + decimal(attempt.pixelVariance()),
                "alphaRatio=" + decimal(attempt.alphaRatio()),
                "capturedFrameIsBlank=" + attempt.capturedFrameIsBlank(),
                "imageModified=false",
                "brightnessNormalization=false",
                "waterTranslucentValidation=MANUAL_REQUIRED",
                "captureSuccess=" + (failure == FullFrameCaptureFailure.NONE && !pngPath.isBlank()),
                "failureReason=" + failure,
                "failureDetail=" + failureDetail,
                "pngPath=" + pngPath,
                performanceLines) + System.lineSeparator();
    }

    /**
     * Uses four decimals with Locale.ROOT so the decimal mark is always a dot; for example, 0.5
     * becomes 0.5000.
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * A per-attempt snapshot of capture state, camera pose, framebuffer details and pixel
     * statistics. The entity map is written to the report in its own iteration order.
     */
    public record AttemptData(
            int attempt,
            FullFrameCaptureState stateAtReadback,
            long deathClientTick,
            long captureClientTick,
            long renderFrameId,
            Vec3 playerPosition,
            UUID localPlayerUuid,
            int localPlayerDeathTime,
            int expectedDeathTime,
            boolean playerRenderedInCaptureFrame,
            Map<UUID, String> renderedLivingEntities,
            Vec3 cameraPosition,
            Vec3 cameraTarget,
            float cameraYaw,
            float cameraPitch,
            double cameraFov,
            boolean cameraClear,
            int visibleTargetRays,
            boolean debugRendererSuppressed,
            boolean entityHitboxesSuppressed,
            boolean chunkBordersWereEnabled,
            String graphicsMode,
            String framebufferClass,
            int framebufferWidth,
            int framebufferHeight,
            boolean mainTargetRead,
            String readbackPoint,
            boolean postChainActive,
            boolean shaderModDetected,
            boolean shaderPackActive,
            int currentReadFramebufferId,
            int currentDrawFramebufferId,
            int mainFramebufferId,
            int selectedFramebufferId,
            double pixelVariance,
            double alphaRatio,
            boolean capturedFrameIsBlank,
            FullFrameCaptureFailure failure,
            String failureDetail) {
    }
}
