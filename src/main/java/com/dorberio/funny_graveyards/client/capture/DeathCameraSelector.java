/*
 * Picks a death-photo camera spot by scoring a ring of candidate positions around the player's
 * torso and keeping the best one whose spot is clear and that sees the torso plus at least one
 * other body point. choose first tries a ring built from the configured preferred, minimum and
 * maximum distances and heights. Only if nothing there passes does it try a closer ring, rotated
 * by half an angle step. The random start angle is seeded from the capture id, generation and
 * attempt, so the same inputs give the same shot, while a new attempt number turns the ring.
 */
package com.dorberio.funny_graveyards.client.capture;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Funny_graveyards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DeathCameraSelector {
    /**
     * Angles per ring, 22.5 degrees apart.
     */
    private static final int ORBIT_ANGLES = 16;
    /**
     * Spacing in blocks between samples along each visibility ray.
     */
    private static final double RAY_STEP = 0.2D;

    private DeathCameraSelector() {
    }

    public static Optional<Shot> choose(
            ClientLevel level,
            UUID captureId,
            int captureGeneration,
            Vec3 playerCenter,
            AABB playerBox,
            float deathYaw,
            int attempt) {
        BodyTargets body = BodyTargets.from(playerCenter, playerBox);
        // The seed mixes both halves of the capture id, the generation, and the attempt times a
        // large odd constant, so consecutive attempts differ in many bits. The same three inputs
        // always give the same seed.
        Random random = new Random(
                captureId.getMostSignificantBits()
                        ^ captureId.getLeastSignificantBits()
                        ^ captureGeneration
                        ^ attempt * -7046029254386353131L);
        // The start angle is the death yaw plus 115 degrees, plus a jitter of up to 0.65 rad, plus
        // attempt × π/5. Example: yaw 0 and attempt 1 give about 2.007 + jitter + 0.628 rad.
        double baseAngle = Math.toRadians(deathYaw + 115.0F) + random.nextDouble() * 0.65D + attempt * Math.PI / 5.0D;

        // 16 angles × 5 distances × 4 heights give 320 candidates. When preferred ± 4 clamps onto
        // the minimum or maximum, those positions simply repeat.
        List<Shot> preferredCandidates = createOrbitCandidates(
                level,
                body,
                baseAngle,
                new double[]{
                        ClientConfig.deathCameraPreferredDistance,
                        Math.max(ClientConfig.deathCameraMinDistance, ClientConfig.deathCameraPreferredDistance - 4.0D),
                        Math.min(ClientConfig.deathCameraMaxDistance, ClientConfig.deathCameraPreferredDistance + 4.0D),
                        ClientConfig.deathCameraMinDistance,
                        ClientConfig.deathCameraMaxDistance
                },
                new double[]{
                        ClientConfig.deathCameraPreferredHeight,
                        Math.max(2.0D, ClientConfig.deathCameraPreferredHeight - 2.0D),
                        Math.min(ClientConfig.deathCameraMaxHeight, ClientConfig.deathCameraPreferredHeight + 2.0D),
                        ClientConfig.deathCameraMaxHeight
                },
                "preferred");
        Optional<Shot> selected = bestHonest(preferredCandidates);
        if (selected.isPresent()) {
            debugSelection(preferredCandidates, selected.get(), "preferred");
            return selected;
        }

        // The fallback ring uses short fixed distances and low heights and is offset by π/16, so
        // its angles fall between those of the first ring. It returns empty if nothing here
        // qualifies either.
        List<Shot> closeCandidates = createOrbitCandidates(
                level,
                body,
                baseAngle + Math.PI / ORBIT_ANGLES,
                new double[]{2.5D, 4.0D, 6.0D, ClientConfig.deathCameraMinDistance},
                new double[]{1.5D, 2.5D, ClientConfig.deathCameraPreferredHeight, ClientConfig.deathCameraPreferredHeight + 2.5D},
                "tight_space");
        selected = bestHonest(closeCandidates);
        selected.ifPresent(shot -> debugSelection(closeCandidates, shot, "tight-space honest fallback"));
        return selected;
    }

    private static List<Shot> createOrbitCandidates(
            ClientLevel level,
            BodyTargets body,
            double baseAngle,
            double[] distances,
            double[] heights,
            String reason) {
        // The capacity is exact, since every angle, distance and height combination is added.
        List<Shot> candidates = new ArrayList<>(ORBIT_ANGLES * distances.length * heights.length);
        for (int angleIndex = 0; angleIndex < ORBIT_ANGLES; angleIndex++) {
            // Each ring covers a full circle starting at baseAngle, with cos on x and sin on z, at
            // the given height above the torso.
            double angle = baseAngle + angleIndex * Math.PI * 2.0D / ORBIT_ANGLES;
            for (double distance : distances) {
                for (double height : heights) {
                    Vec3 position = new Vec3(
                            body.torso().x() + Math.cos(angle) * distance,
                            body.torso().y() + height,
                            body.torso().z() + Math.sin(angle) * distance);
                    candidates.add(score(level, Shot.lookingAt(position, body.torso(), reason), body));
                }
            }
        }
        return candidates;
    }

    /**
     * Only shots with line of sight qualify, and the highest score among them wins. An empty list,
     * or one with no qualifier, gives empty.
     */
    private static Optional<Shot> bestHonest(List<Shot> candidates) {
        return candidates.stream()
                .filter(Shot::cameraClear)
                .filter(Shot::hasLineOfSight)
                .max(Comparator.comparingDouble(Shot::score));
    }

    /**
     * Returns a scored copy of the shot. The subject height is floored at 0.6 blocks so a
     * flattened body still gets a usable size estimate.
     */
    private static Shot score(ClientLevel level, Shot shot, BodyTargets body) {
        double distance = shot.position().distanceTo(shot.target());
        double subjectHeight = Math.max(0.6D, body.head().y() - body.legs().y());
        // Gives the fraction of the frame height the body fills, from the vertical FOV: height /
        // (2·d·tan(fov/2)). Example: 1.8 tall, 6 away and FOV 70 give 1.8 / (12·0.700) ≈ 0.214.
        double projectedHeight = subjectHeight / (2.0D * distance * Math.tan(Math.toRadians(ClientConfig.deathPhotoFov * 0.5D)));

        // A subject that would appear too small in the frame never counts as a clear camera spot
        boolean cameraClear = projectedHeight >= 0.07D && cameraSpaceClear(level, shot.position());
        boolean headVisible = honestLineClear(level, shot.position(), body.head());
        boolean torsoVisible = honestLineClear(level, shot.position(), body.torso());
        boolean legsVisible = honestLineClear(level, shot.position(), body.legs());
        int visibleRays = (headVisible ? 1 : 0) + (torsoVisible ? 1 : 0) + (legsVisible ? 1 : 0);
        double height = shot.position().y() - shot.target().y();

        // A clear spot and a visible torso dominate: a blocked spot scores 1420 below a clear one,
        // and a hidden torso 720 below a visible one. Each visible ray adds 100.
        double score = cameraClear ? 220.0D : -1200.0D;
        score += torsoVisible ? 220.0D : -500.0D;
        score += visibleRays * 100.0D;
        // The penalties grow linearly with the gap from the preferred distance and height. Height
        // is measured above the torso target, not the feet.
        score -= Math.abs(distance - ClientConfig.deathCameraPreferredDistance) * 2.7D;
        score -= Math.abs(height - ClientConfig.deathCameraPreferredHeight) * 5.0D;
        // A downward pitch of 8 to 42 degrees earns a flat bonus. Outside that range the loss is
        // 1.8 per degree away from 24; for example, pitch 50 loses 46.8.
        if (shot.pitch() >= 8.0F && shot.pitch() <= 42.0F) {
            score += 35.0D;
        } else {
            score -= Math.abs(shot.pitch() - 24.0F) * 1.8D;
        }

        return shot.withEvaluation(score, cameraClear, torsoVisible, visibleRays);
    }

    private static boolean cameraSpaceClear(ClientLevel level, Vec3 cameraPosition) {
        // Fails on an unloaded chunk or block, outside build height, or a non-air block or any
        // fluid at the camera block. After that, a 0.82×1.2×0.82 box around the camera must be
        // free of collisions.
        BlockPos cameraBlock = BlockPos.containing(cameraPosition);
        if (!level.hasChunkAt(cameraBlock)
                || !level.isLoaded(cameraBlock)
                || level.isOutsideBuildHeight(cameraBlock)) {
            return false;
        }
        if (!level.getBlockState(cameraBlock).isAir() || !level.getFluidState(cameraBlock).isEmpty()) {
            return false;
        }
        return level.noCollision(AABB.ofSize(cameraPosition, 0.82D, 1.2D, 0.82D));
    }

    /**
     * Samples the segment from camera to target and returns false at the first occluding-capable
     * block whose occlusion shape the segment actually crosses. Air and non-occluding states never
     * block.
     */
    private static boolean honestLineClear(ClientLevel level, Vec3 camera, Vec3 target) {
        double distance = camera.distanceTo(target);
        // There is at least one step, and with exactly one the loop never runs, so the line counts
        // as clear. Example: distance 2.5 gives 13 steps and samples interior points 1 to 12; the
        // endpoints are never tested.
        int steps = Math.max(1, (int) Math.ceil(distance / RAY_STEP));
        Set<Long> checkedStates = new HashSet<>();

        for (int step = 1; step < steps; step++) {
            double progress = step / (double) steps;
            Vec3 point = camera.lerp(target, progress);
            BlockPos blockPos = BlockPos.containing(point);
            // Each block is tested once, even when several samples land inside it.
            if (!checkedStates.add(blockPos.asLong())) {
                continue;
            }
            BlockState state = level.getBlockState(blockPos);
            if (state.isAir() || !state.canOcclude()) {
                continue;
            }
            VoxelShape shape = state.getOcclusionShape(level, blockPos);
            // The clip tests the whole segment against the shape placed at this block, so a
            // partial shape blocks only if the ray really passes through it.
            if (!shape.isEmpty() && shape.clip(camera, target, blockPos) != null) {
                return false;
            }
        }

        return true;
    }

    private static void debugSelection(List<Shot> candidates, Shot selected, String reason) {
        // Logs only when capture debug logging is on. The clear and honest counts cover the whole
        // ring that produced the selection.
        if (!ClientConfig.debugCaptureLogging) {
            return;
        }

        long clear = candidates.stream().filter(Shot::cameraClear).count();
        long honest = candidates.stream().filter(Shot::hasLineOfSight).count();
        Funny_graveyards.LOGGER.debug(
                "[full-frame-camera] stage={} candidates={} clear={} honest={} selectedPos={} distance={} pitch={} score={} rays={}",
                reason,
                candidates.size(),
                clear,
                honest,
                selected.position(),
                String.format(Locale.ROOT, "%.2f", selected.position().distanceTo(selected.target())),
                String.format(Locale.ROOT, "%.2f", selected.pitch()),
                String.format(Locale.ROOT, "%.2f", selected.score()),
                selected.visibleTargetRays());
    }

    /**
     * Three aim points on the box's vertical centre line: head at 88%, torso at 55% and legs at
     * 18% of the box height.
     */
    private record BodyTargets(Vec3 head, Vec3 torso, Vec3 legs) {
        private static BodyTargets from(Vec3 center, AABB box) {
            double centerX = (box.minX + box.maxX) * 0.5D;
            double centerZ = (box.minZ + box.maxZ) * 0.5D;
            // The height is at least 0.6 blocks, so a squashed box still gives separated aim
            // points.
            double height = Math.max(0.6D, box.maxY - box.minY);
            // The base is the lower of the centre y and the box bottom.
            double y = Math.min(center.y(), box.minY);
            return new BodyTargets(
                    new Vec3(centerX, y + height * 0.88D, centerZ),
                    new Vec3(centerX, y + height * 0.55D, centerZ),
                    new Vec3(centerX, y + height * 0.18D, centerZ));
        }
    }

    /**
     * A candidate camera pose. lookingAt builds it unscored, and withEvaluation returns a scored
     * copy while leaving the original unchanged.
     */
    public record Shot(
            Vec3 position,
            Vec3 target,
            float yaw,
            float pitch,
            double score,
            String reason,
            boolean cameraClear,
            boolean torsoVisible,
            int visibleTargetRays) {

        public static Shot lookingAt(Vec3 position, Vec3 target, String reason) {
            Vec3 delta = target.subtract(position);
            double horizontalDistance = Math.sqrt(delta.x() * delta.x() + delta.z() * delta.z());
            // Converts the atan2 angle to Minecraft yaw by subtracting 90 degrees. Example: a
            // target straight along +z gives atan2 of 90°, so the yaw is 0.
            float yaw = (float) (Mth.atan2(delta.z(), delta.x()) * Mth.RAD_TO_DEG) - 90.0F;
            // Negating the angle makes a camera above its target look down with a positive pitch.
            float pitch = (float) -(Mth.atan2(delta.y(), horizontalDistance) * Mth.RAD_TO_DEG);
            return new Shot(position, target, yaw, pitch, 0.0D, reason, false, false, 0);
        }

        public Shot withEvaluation(double score, boolean cameraClear, boolean torsoVisible, int visibleTargetRays) {
            return new Shot(position, target, yaw, pitch, score, reason, cameraClear, torsoVisible, visibleTargetRays);
        }

        /**
         * Requires a clear spot, a visible torso and at least two visible body points, which means
         * the torso plus the head or the legs.
         */
        public boolean hasLineOfSight() {
            return cameraClear && torsoVisible && visibleTargetRays >= 2;
        }
    }
}
