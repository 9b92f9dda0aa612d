/*
 * Decides whether a death photo probably shows the dead player, so a caller can use shouldOverlay
 * to add a marker when it likely does not. evaluate projects a point 0.85 blocks above the death
 * snapshot into the image through a camera basis built from the shot. It then checks, in order,
 * that the point is in front of the camera, inside the frame, not blocked by blocks, and
 * surrounded by enough luminance detail at moderate brightness. The first failing check sets the
 * decision and the reason text.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.client.image.StoneEngravingFilter;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class PlayerVisibilityHeuristic {
    private PlayerVisibilityHeuristic() {
    }

    /**
     * Passes no subject focus, so the projected point alone is checked and sampled.
     */
    public static Result evaluate(ClientLevel level, CaptureDeathPhotoS2CPayload payload, CinematicDeathCamera.Shot shot, int[] pixels, int width, int height) {
        return evaluate(level, payload, shot, pixels, width, height, null);
    }

    public static Result evaluate(ClientLevel level, CaptureDeathPhotoS2CPayload payload, CinematicDeathCamera.Shot shot, int[] pixels, int width, int height, StoneEngravingFilter.SubjectFocus finalFocus) {
        ProjectedPoint point = project(shot, deathCenter(payload), width, height);
        if (!point.inFront()) {
            return new Result(VisibilityDecision.PROBABLY_MISSING, point.x(), point.y(), "death position behind camera");
        }

        // A given final focus replaces the projected point for the frame check and pixel sampling;
        // the behind-camera and outside-frame results still report the projected point.
        int focusX = finalFocus == null ? point.x() : finalFocus.centerX();
        int focusY = finalFocus == null ? point.y() : finalFocus.centerY();
        if (focusX < 0 || focusY < 0 || focusX >= width || focusY >= height) {
            return new Result(VisibilityDecision.PROBABLY_MISSING, point.x(), point.y(), "death position outside frame");
        }

        // The ray runs from the camera position, not the look target, to the same lifted death
        // point that was projected.
        boolean hasDirectLine = lineClear(level, shot.position(), deathCenter(payload));
        if (!hasDirectLine) {
            return new Result(VisibilityDecision.PROBABLY_MISSING, focusX, focusY, "line of sight blocked");
        }

        // Sample radius is a tenth of the shorter side, at least 4: a 320x180 image gives 18, so
        // the window is up to 37x37 pixels.
        int sample = Math.max(4, Math.min(width, height) / 10);
        RegionStats stats = regionStats(pixels, width, height, focusX, focusY, sample);
        // Luminance runs 0..255, so a variance under 16 (standard deviation under 4) or a spread
        // under 10 counts as a flat patch.
        if (stats.variance() < 16.0 || stats.range() < 10) {
            return new Result(VisibilityDecision.PROBABLY_MISSING, focusX, focusY, "low detail near final player focus");
        }
        // Near-black or near-white patches are only UNKNOWN, since the player may be there but
        // unreadable; shouldOverlay still returns true.
        if (stats.averageBrightness() < 12.0 || stats.averageBrightness() > 244.0) {
            return new Result(VisibilityDecision.UNKNOWN, focusX, focusY, "extreme brightness near final player focus");
        }
        return new Result(VisibilityDecision.PROBABLY_VISIBLE, focusX, focusY, finalFocus == null ? "projected region has detail" : "final subject focus has detail");
    }

    /**
     * Pinhole projection onto the image; depth is the distance along the camera's forward axis.
     */
    public static ProjectedPoint project(CinematicDeathCamera.Shot shot, Vec3 point, int width, int height) {
        CameraBasis basis = CameraBasis.from(shot);
        Vec3 offset = point.subtract(shot.position());
        double distance = offset.dot(basis.forward());
        // Points at or behind 0.05 blocks ahead map to the image centre with inFront false, which
        // also avoids dividing by a near-zero distance.
        if (distance <= 0.05) {
            return new ProjectedPoint(width / 2, height / 2, distance, false);
        }

        // Focal length in pixels from the configured FOV across the width: width 320 and FOV 70
        // give 320 / (2 * tan 35°) ≈ 228.5. A point 1 block right at depth 4 lands at x = 160 +
        // 0.25 * 228.5 ≈ 217.
        double projectionScale = width / (2.0 * Math.tan(Math.toRadians(ClientConfig.cameraFov) * 0.5));
        int x = (int) Math.round(width * 0.5 + (offset.dot(basis.right()) / distance) * projectionScale);
        // The same scale serves both axes; the up component is subtracted because image rows grow
        // downward.
        int y = (int) Math.round(height * 0.5 - (offset.dot(basis.up()) / distance) * projectionScale);
        return new ProjectedPoint(x, y, distance, true);
    }

    public static Vec3 deathCenter(CaptureDeathPhotoS2CPayload payload) {
        return new Vec3(payload.visualSnapshot().x(), payload.visualSnapshot().y() + 0.85, payload.visualSnapshot().z());
    }

    // A hit close enough to the target still counts as a clear line.
    private static boolean lineClear(ClientLevel level, Vec3 from, Vec3 to) {
        // Clips against block collision shapes only; fluids are ignored.
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // 0.72 is a squared distance, so a hit within about 0.85 blocks of the target still
        // passes.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.72;
    }

    /**
     * Luminance mean, variance and max-minus-min over a square of the given radius around the
     * centre.
     */
    private static RegionStats regionStats(int[] pixels, int width, int height, int centerX, int centerY, int radius) {
        int min = 255;
        int max = 0;
        int count = 0;
        long sum = 0L;
        long sumSquares = 0L;

        // The window is clamped to the image; callers pass a centre inside the frame, so it holds
        // at least one pixel.
        int startX = Math.max(0, centerX - radius);
        int endX = Math.min(width - 1, centerX + radius);
        int startY = Math.max(0, centerY - radius);
        int endY = Math.min(height - 1, centerY + radius);
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                int argb = pixels[x + y * width];
                // Weighted RGB to grayscale
                int luminance = ((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114;
                // Integer division keeps the weighted sum in 0..255.
                luminance /= 1000;
                min = Math.min(min, luminance);
                max = Math.max(max, luminance);
                sum += luminance;
                // Squares go into a long, as a large window of bright pixels can exceed int range.
                sumSquares += (long) luminance * luminance;
                count++;
            }
        }

        double average = sum / (double) Math.max(1, count);
        // Variance as mean of squares minus squared mean; clamping at zero below absorbs small
        // negative rounding.
        double variance = sumSquares / (double) Math.max(1, count) - average * average;
        return new RegionStats(average, Math.max(0.0, variance), max - min);
    }

    public enum VisibilityDecision {
        VISIBLE,
        PROBABLY_VISIBLE,
        PROBABLY_MISSING,
        UNKNOWN
    }

    public record ProjectedPoint(int x, int y, double depth, boolean inFront) {
    }

    public record Result(VisibilityDecision decision, int projectedX, int projectedY, String reason) {
        public boolean shouldOverlay() {
            // Both doubtful outcomes ask for an overlay; PROBABLY_VISIBLE does not.
            return decision == VisibilityDecision.PROBABLY_MISSING || decision == VisibilityDecision.UNKNOWN;
        }
    }

    private record RegionStats(double averageBrightness, double variance, int range) {
    }

    private record CameraBasis(Vec3 forward, Vec3 right, Vec3 up) {
        /**
         * Forward points from the camera to its target; right is forward's horizontal part turned
         * 90 degrees, falling back to +x when looking straight up or down.
         */
        private static CameraBasis from(CinematicDeathCamera.Shot shot) {
            Vec3 forward = shot.target().subtract(shot.position()).normalize();
            Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
            Vec3 right = new Vec3(-forward.z(), 0.0, forward.x()).normalize();
            if (right.lengthSqr() < 0.001) {
                right = new Vec3(1.0, 0.0, 0.0);
            }
            // right × forward gives up: right (-1,0,0) and forward (0,0,1) yield (0,1,0); it is
            // flipped if it points below the horizon.
            Vec3 up = cross(right, forward).normalize();
            if (up.dot(worldUp) < 0.0) {
                up = up.scale(-1.0);
            }
            return new CameraBasis(forward, right, up);
        }

        private static Vec3 cross(Vec3 a, Vec3 b) {
            return new Vec3(
                a.y() * b.z() - a.z() * b.y(),
                a.z() * b.x() - a.x() * b.z(),
                a.x() * b.y() - a.y() * b.x()
            );
        }
    }
}
