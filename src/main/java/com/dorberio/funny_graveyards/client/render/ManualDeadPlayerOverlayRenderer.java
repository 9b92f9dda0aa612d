/*
 * Paints a simple blocky figure of the dead player into a captured photo's ARGB pixel buffer.
 * apply projects the death position through the camera shot, then sizes and places the figure. It
 * layers rotated rectangles in a fixed order: a dark outline pass, torso, armor, head, limbs, an
 * optional held item and an optional red tint. Every shape is blended into the array in place by
 * drawRotatedRect, so later shapes cover earlier ones and the draw order decides the look. The
 * returned OverlayResult records whether anything was drawn and why.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.client.image.StoneEngravingFilter;
import com.dorberio.funny_graveyards.death.DeathVisualSnapshot;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ManualDeadPlayerOverlayRenderer {
    private ManualDeadPlayerOverlayRenderer() {
    }

    /**
     * Changes pixels in place, as a row-major array indexed x + y * width. It returns
     * applied=false only when the projected death point is behind the camera; otherwise it draws
     * and passes the visibility decision through unchanged. A non-null finalFocus replaces the
     * projected screen position as the figure's center, and forced only changes the reason text.
     */
    public static OverlayResult apply(
            int[] pixels,
            int width,
            int height,
            CaptureDeathPhotoS2CPayload payload,
            CinematicDeathCamera.Shot shot,
            PlayerVisibilityHeuristic.Result visibility,
            StoneEngravingFilter.SubjectFocus finalFocus,
            boolean forced
    ) {
        DeathVisualSnapshot visual = payload.visualSnapshot();
        // The projected point is raised 0.55 blocks above the recorded death position.
        PlayerVisibilityHeuristic.ProjectedPoint projected = PlayerVisibilityHeuristic.project(
                shot,
                new Vec3(visual.x(), visual.y() + 0.55D, visual.z()),
                width,
                height
        );
        if (!projected.inFront()) {
            return new OverlayResult(false, visibility.decision(), "manual overlay skipped: death point behind camera");
        }

        int centerX = finalFocus == null ? projected.x() : finalFocus.centerX();
        int centerY = finalFocus == null ? projected.y() : finalFocus.centerY();
        int minSide = Math.min(width, height);
        // Length shrinks with depth and is then clamped to 30%..76% of the shorter image side. For
        // example, depth 5 and scale 1.0 give 190 / 5 = 38, but on a 640x480 image the floor is
        // round(480 * 0.30) = 144, so bodyLength becomes 144 and bodyWidth becomes 36.
        int bodyLength = (int) Math.round(190.0D / Math.max(1.0D, projected.depth()) * ClientConfig.manualDeadPlayerScale);
        bodyLength = Math.max((int) Math.round(minSide * 0.30D), Math.min((int) Math.round(minSide * 0.76D), bodyLength));
        int bodyWidth = Math.max(8, bodyLength / 4);
        // Keeps the torso inside the frame horizontally and in the 40%..80% height band. With
        // 640x480 and bodyWidth 36, x is clamped to [39, 600] and y to [192, 384]. If min exceeds
        // max on a tiny image, clamp returns min.
        centerX = clamp(centerX, bodyWidth + 3, width - bodyWidth - 4);
        centerY = clamp(centerY, (int) Math.round(height * 0.40D), (int) Math.round(height * 0.80D));

        // The body axis is the yaw rotated by 90 degrees. LYING_EXPERIMENTAL adds a quarter turn,
        // TILTED adds a fixed offset, and any other mode value leaves the angle unchanged.
        double angle = Math.toRadians(visual.yRot() + 90.0F);
        if ("LYING_EXPERIMENTAL".equalsIgnoreCase(ClientConfig.manualDeadPlayerPoseMode)) {
            angle += Math.PI / 2.0D;
        } else if ("TILTED".equalsIgnoreCase(ClientConfig.manualDeadPlayerPoseMode)) {
            angle += 0.5654866776461628D;
        }

        int clothing = visual.onFire() ? 0xFF7E3A2A : 0xFF343A46;
        int armor = armorTint(visual);
        int skin = 0xFF3A2A2A;
        int outline = 0xFF090A0D;

        // dir is the unit vector along the body's long axis and perp is the same vector turned 90
        // degrees; perp shifts the armor and face patches sideways.
        double dirX = Math.cos(angle);
        double dirY = Math.sin(angle);
        double perpX = -dirY;
        double perpY = dirX;
        // Joints sit at fractions of bodyLength along the axis: head +0.42, shoulders +0.14, hips
        // -0.30. With bodyLength 144 and angle 0, the head is 60 px right of center, the shoulders
        // 20 px right and the hips 43 px left.
        int headX = centerX + (int) Math.round(dirX * bodyLength * 0.42D);
        int headY = centerY + (int) Math.round(dirY * bodyLength * 0.42D);
        int hipX = centerX - (int) Math.round(dirX * bodyLength * 0.30D);
        int hipY = centerY - (int) Math.round(dirY * bodyLength * 0.30D);
        int shoulderX = centerX + (int) Math.round(dirX * bodyLength * 0.14D);
        int shoulderY = centerY + (int) Math.round(dirY * bodyLength * 0.14D);

        // Dark outline pass, drawn slightly larger underneath the body parts
        drawRotatedRect(pixels, width, height, centerX, centerY, bodyLength * 3 / 5 + 8, bodyWidth * 2 + 8, angle, outline, 0.78D);
        // Each outline part is 6 to 8 px larger than the colored part drawn over it later, so only
        // a dark rim stays visible.
        drawRotatedRect(pixels, width, height, headX, headY, bodyWidth * 2 + 8, bodyWidth * 2 + 8, angle, outline, 0.78D);
        // Arms spread ±0.95 rad from the body axis and legs ±0.45 rad; the colored limbs below
        // reuse the same angles so they line up with their outlines.
        drawBlockyLimb(pixels, width, height, shoulderX, shoulderY, angle + 0.95D, bodyLength * 2 / 5 + 6, bodyWidth + 7, outline, 0.70D);
        drawBlockyLimb(pixels, width, height, shoulderX, shoulderY, angle - 0.95D, bodyLength * 2 / 5 + 6, bodyWidth + 7, outline, 0.70D);
        drawBlockyLimb(pixels, width, height, hipX, hipY, angle + 0.45D, bodyLength * 2 / 5 + 8, bodyWidth + 7, outline, 0.70D);
        drawBlockyLimb(pixels, width, height, hipX, hipY, angle - 0.45D, bodyLength * 2 / 5 + 8, bodyWidth + 7, outline, 0.70D);

        drawRotatedRect(pixels, width, height, centerX, centerY, bodyLength * 3 / 5, bodyWidth * 2, angle, clothing, 0.90D);
        drawRotatedRect(pixels, width, height, centerX + (int) Math.round(perpX * bodyWidth * 0.14D), centerY + (int) Math.round(perpY * bodyWidth * 0.14D), bodyLength / 2, Math.max(6, bodyWidth), angle, armor, 0.78D);
        drawRotatedRect(pixels, width, height, headX, headY, bodyWidth * 2 + 2, bodyWidth * 2 + 2, angle, skin, 0.90D);
        // Small patch on the head, shifted sideways along perp.
        drawRotatedRect(pixels, width, height, headX - (int) Math.round(perpX * bodyWidth * 0.24D), headY - (int) Math.round(perpY * bodyWidth * 0.24D), bodyWidth, bodyWidth + 2, angle, 0xFF9E4A45, 0.54D);

        drawBlockyLimb(pixels, width, height, shoulderX, shoulderY, angle + 0.95D, bodyLength / 3, Math.max(5, bodyWidth), clothing, 0.82D);
        drawBlockyLimb(pixels, width, height, shoulderX, shoulderY, angle - 0.95D, bodyLength / 3, Math.max(5, bodyWidth), clothing, 0.82D);
        drawBlockyLimb(pixels, width, height, hipX, hipY, angle + 0.45D, bodyLength / 3, Math.max(5, bodyWidth), 0xFF292F3A, 0.82D);
        drawBlockyLimb(pixels, width, height, hipX, hipY, angle - 0.45D, bodyLength / 3, Math.max(5, bodyWidth), 0xFF292F3A, 0.82D);

        // The held item is drawn only for a non-empty main hand. It sits a quarter body length out
        // along the arm at angle - 0.95 and is turned a further 0.3 rad.
        if (!visual.mainHand().isEmpty()) {
            int itemX = shoulderX + (int) Math.round(Math.cos(angle - 0.95D) * bodyLength * 0.25D);
            int itemY = shoulderY + (int) Math.round(Math.sin(angle - 0.95D) * bodyLength * 0.25D);
            drawRotatedRect(pixels, width, height, itemX, itemY, bodyLength / 4, Math.max(3, bodyWidth / 2), angle - 0.3D, 0xFF151515, 0.68D);
        }

        // Drawn last with low alpha, so the tint falls over every part already blended in.
        if (ClientConfig.manualDeadPlayerRedTint) {
            drawRotatedRect(pixels, width, height, centerX, centerY, bodyLength + bodyWidth, bodyWidth * 2 + 10, angle, 0xFFB32626, 0.34D);
            drawRotatedRect(pixels, width, height, headX, headY, bodyWidth * 2 + 8, bodyWidth * 2 + 8, angle, 0xFFC83832, 0.22D);
        }

        String reason = forced ? "manual overlay forced" : "manual overlay applied: " + visibility.reason();
        return new OverlayResult(true, visibility.decision(), reason);
    }

    /**
     * Priority is chestplate, then helmet, then no armor.
     */
    private static int armorTint(DeathVisualSnapshot visual) {
        if (!visual.chestplate().isEmpty()) {
            return 0xFF4A4F59;
        }
        if (!visual.helmet().isEmpty()) {
            return 0xFF3E444E;
        }
        return 0xFF353943;
    }

    /**
     * Stamps a full circle at every integer step along the axis, which is length/2 * 2 + 1 stamps.
     * Overlapping stamps blend into the same pixels again, so in the overlaps the color builds up
     * beyond a single alpha.
     */
    private static void drawCapsule(int[] pixels, int width, int height, int cx, int cy, int length, int radius, double angle, int color, double alpha) {
        double dirX = Math.cos(angle);
        double dirY = Math.sin(angle);
        int half = length / 2;
        for (int t = -half; t <= half; t++) {
            int x = cx + (int) Math.round(dirX * t);
            int y = cy + (int) Math.round(dirY * t);
            drawCircle(pixels, width, height, x, y, radius, color, alpha);
        }
    }

    /**
     * Same placement as drawBlockyLimb, but draws a rounded capsule instead of a rectangle.
     */
    private static void drawLimb(int[] pixels, int width, int height, int rootX, int rootY, double angle, int length, int radius, int color, double alpha) {
        int cx = rootX + (int) Math.round(Math.cos(angle) * length * 0.42D);
        int cy = rootY + (int) Math.round(Math.sin(angle) * length * 0.42D);
        drawCapsule(pixels, width, height, cx, cy, length, radius, angle, color, alpha);
    }

    /**
     * The limb center is placed 0.42 * length from the root along the angle. For length 100 the
     * limb runs from 8 px behind the root to 92 px ahead, so it slightly overlaps the joint.
     */
    private static void drawBlockyLimb(int[] pixels, int width, int height, int rootX, int rootY, double angle, int length, int thickness, int color, double alpha) {
        int cx = rootX + (int) Math.round(Math.cos(angle) * length * 0.42D);
        int cy = rootY + (int) Math.round(Math.sin(angle) * length * 0.42D);
        drawRotatedRect(pixels, width, height, cx, cy, length, thickness, angle, color, alpha);
    }

    /**
     * rectWidth lies along the angle and rectHeight across it. Only a bounding square around the
     * center is scanned, off-image pixels are skipped, and each pixel inside is blended exactly
     * once.
     */
    private static void drawRotatedRect(int[] pixels, int width, int height, int cx, int cy, int rectWidth, int rectHeight, double angle, int color, double alpha) {
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);
        double halfWidth = rectWidth * 0.5D;
        double halfHeight = rectHeight * 0.5D;
        // This is the half-diagonal plus one, so the rotated rectangle fits inside the scan square
        // at any angle. For a 10x4 rect, ceil(sqrt(25 + 4)) + 1 = 7.
        int radius = (int) Math.ceil(Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight)) + 1;
        for (int py = cy - radius; py <= cy + radius; py++) {
            if (py < 0 || py >= height) {
                continue;
            }
            for (int px = cx - radius; px <= cx + radius; px++) {
                if (px < 0 || px >= width) {
                    continue;
                }
                double dx = px - cx;
                double dy = py - cy;
                // Rotate the pixel into the rectangle's local frame
                double localX = dx * cosA + dy * sinA;
                double localY = -dx * sinA + dy * cosA;
                if (Math.abs(localX) <= halfWidth && Math.abs(localY) <= halfHeight) {
                    int index = px + py * width;
                    pixels[index] = blend(pixels[index], color, alpha);
                }
            }
        }
    }

    /**
     * The boundary is included (<=), so radius 0 still blends the single center pixel.
     */
    private static void drawCircle(int[] pixels, int width, int height, int cx, int cy, int radius, int color, double alpha) {
        int radiusSqr = radius * radius;
        for (int py = cy - radius; py <= cy + radius; py++) {
            if (py < 0 || py >= height) {
                continue;
            }
            for (int px = cx - radius; px <= cx + radius; px++) {
                if (px < 0 || px >= width) {
                    continue;
                }
                int dx = px - cx;
                int dy = py - cy;
                if (dx * dx + dy * dy <= radiusSqr) {
                    int index = px + py * width;
                    pixels[index] = blend(pixels[index], color, alpha);
                }
            }
        }
    }

    /**
     * Blends each channel linearly and truncates toward zero; the base alpha is discarded and the
     * result is always opaque. For example, base red 200, overlay 100 and alpha 0.5 give 150.
     */
    private static int blend(int base, int overlay, double alpha) {
        double inv = 1.0D - alpha;
        int r = (int) (((base >> 16) & 0xFF) * inv + ((overlay >> 16) & 0xFF) * alpha);
        int g = (int) (((base >> 8) & 0xFF) * inv + ((overlay >> 8) & 0xFF) * alpha);
        int b = (int) ((base & 0xFF) * inv + (overlay & 0xFF) * alpha);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * When min is greater than max, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record OverlayResult(boolean applied, PlayerVisibilityHeuristic.VisibilityDecision visibility, String reason) {
    }
}
