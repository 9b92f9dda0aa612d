/*
 * Converts an ARGB pixel buffer into one gray byte per pixel with a posterized, dithered
 * stone-carving look. The public apply overloads turn pixels into luminance, with optional
 * automatic exposure. Depending on ClientConfig flags, they then blur the background away from a
 * subject focus, sharpen either around that focus or across the whole image, and stretch contrast
 * inside the focus circle. Finally posterize adds noise and dither, quantizes and darkens edges.
 * SubjectFocus carries the center and radius these stages share, and each stage returns a new
 * array without writing into its input.
 */
package com.dorberio.funny_graveyards.client.image;

import com.dorberio.funny_graveyards.ClientConfig;

import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side image preparation for the old-school stone engraving look.
 */
@OnlyIn(Dist.CLIENT)
public class StoneEngravingFilter {
    /**
     * Ordered-dither matrix that holds each value 0..15 once; posterize subtracts 7.5, so offsets
     * are centered on zero and run from -7.5 to 7.5 times the dither strength.
     */
    private static final int[][] BAYER_4 = {
            {0, 8, 2, 10},
            {12, 4, 14, 6},
            {3, 11, 1, 9},
            {15, 7, 13, 5}
    };

    private StoneEngravingFilter() {}

    /**
     * Supplies the default focus: horizontally centered, at the configured screen-height fraction.
     */
    public static byte[] apply(int[] argb, int width, int height, UUID textureId, int cameraSeed) {
        return apply(argb, width, height, textureId, cameraSeed, SubjectFocus.center(width, height, "legacy center focus"));
    }

    /**
     * argb must hold at least width*height pixels in row-major order, because luminance is read
     * for exactly that many indices.
     */
    public static byte[] apply(int[] argb, int width, int height, UUID textureId, int cameraSeed, SubjectFocus focus) {
        // A null focus falls back to the center focus; a supplied one is clamped so an off-image
        // center lands on the nearest edge pixel.
        SubjectFocus actualFocus = focus == null
                ? SubjectFocus.center(width, height, "default center focus")
                : focus.clamped(width, height);
        int[] luma = prepareLuminance(argb, width, height);
        if (ClientConfig.backgroundNoiseReduction) luma = smoothBackground(luma, width, height, actualFocus);
        // Subject sharpening takes precedence; whole-image sharpening runs only when it is
        // switched off.
        if (ClientConfig.foregroundSharpen) luma = sharpenSubject(luma, width, height, actualFocus);
        else if (ClientConfig.engravingSharpen) luma = sharpen(luma, width, height);
        if (ClientConfig.playerContrastBoost) luma = boostSubject(luma, width, height, actualFocus);
        return posterize(luma, width, height, textureId, cameraSeed);
    }

    private static byte[] posterize(int[] luma, int width, int height, UUID textureId, int cameraSeed) {
        byte[] packed = new byte[width * height];
        // Using at least two levels keeps the divisor nonzero. For example, 4 levels give step
        // 255/3 = 85, so values snap to 0, 85, 170 and 255; above 256 levels the step would be 0
        // and is raised to 1.
        int levels = Math.max(2, ClientConfig.engravingLevels);
        int step = Math.max(1, 255 / (levels - 1));
        // The seed is the UUID halves XOR'd together, then XOR'd with the camera seed. The same
        // texture and camera seed always yield the same noise pattern, so a re-run reproduces the image.
        int seed = (int) (textureId.getMostSignificantBits() ^ textureId.getLeastSignificantBits() ^ cameraSeed);
        double ditherStrength = ClientConfig.engravingDithering ? ClientConfig.maxDitherStrength : 0.0D;
        if (ClientConfig.softerDithering) ditherStrength *= 0.62D;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = x + y * width;
                int value = luma[idx];
                // Contrast scales distance from mid-gray 128, then brightness scales the result;
                // the clamp keeps noise and dither working from 0..255.
                value = (int) ((value - 128) * ClientConfig.engravingContrast + 128.0D);
                value = (int) (value * ClientConfig.engravingBrightness);
                value = clamp(value);
                if (ClientConfig.engravingStoneNoise) {
                    // Since & binds looser than +, the whole sum is masked to 0..7, giving noise
                    // from -3 to 4. Softer mode halves it with integer division, giving -1 to 2.
                    int noise = (x * 31 + y * 17 + seed & 7) - 3;
                    value += ClientConfig.softerDithering ? noise / 2 : noise;
                }
                if (ditherStrength > 0.0D) {
                    // For example, strength 2.0 at a matrix cell of 0 adds round(-15.0) = -15, and
                    // at a cell of 15 adds +15.
                    value += (int) Math.round((BAYER_4[y & 3][x & 3] - 7.5D) * ditherStrength);
                }
                value = clamp(value);
                // Rounds to the nearest multiple of step: with step 85, 130/85 = 1.53 rounds to 2,
                // giving 170.
                value = Math.round(value / (float) step) * step;
                if (ClientConfig.engravingVignette) {
                    // dx and dy stay within -0.5..0.5, so the scaled squared distance peaks near
                    // 0.725 at a corner. That darkens corners by about 14.5% and leaves the center
                    // untouched.
                    float dx = (x - width / 2.0F) / width;
                    float dy = (y - height / 2.0F) / height;
                    float vignette = Math.min(1.0F, (dx * dx + dy * dy) * 1.45F);
                    value = (int) (value * (1.0F - vignette * 0.20F));
                }
                // Applied after quantization, so border pixels can sit between the gray levels.
                if (ClientConfig.engravingBorder && isBorder(x, y, width, height)) {
                    value = (int) (value * 0.66F);
                }
                // Values above 127 become negative bytes, so a reader gets back 0..255 with &
                // 0xFF.
                packed[idx] = (byte) clamp(value);
            }
        }
        return packed;
    }

    /**
     * Uses the 0.299/0.587/0.114 luma weights as integer per-mille and ignores alpha.
     */
    private static int[] prepareLuminance(int[] argb, int width, int height) {
        double exposure = ClientConfig.engravingAutoExposure ? automaticExposure(argb) : 1.0D;
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            int c = argb[i];
            int r = c >> 16 & 0xFF;
            int g = c >> 8 & 0xFF;
            int b = c & 0xFF;
            int gray = (r * 299 + g * 587 + b * 114) / 1000;
            gray = (int) (gray * exposure);
            luma[i] = clamp(gray);
        }
        return luma;
    }

    /**
     * Returns a brightness gain that moves the mean luma into the readable band. With a minimum of
     * 0.25 (63.75) and a mean of 30, the gain is 2.125. A mean of 5 is floored to 8, and the
     * result is capped at 2.15. Too-bright means are scaled down, but never below 0.62.
     */
    private static double automaticExposure(int[] argb) {
        long sum = 0;
        for (int c : argb) {
            int r = c >> 16 & 0xFF;
            int g = c >> 8 & 0xFF;
            int b = c & 0xFF;
            sum += (r * 299 + g * 587 + b * 114) / 1000;
        }

        double average = sum / (double) Math.max(1, argb.length);
        double min = ClientConfig.minReadableBrightness * 255.0D;
        double max = ClientConfig.maxReadableBrightness * 255.0D;
        if (average < min) return Math.min(2.15D, min / Math.max(8.0D, average));
        if (average > max) return Math.max(0.62D, max / average);
        return 1.0D;
    }

    /**
     * Blends each pixel toward a box-blurred copy. Pixels within 0.92 of the focus radius stay
     * sharp, and the blend ramps linearly to full at 1.65 radii, then scales by strength/1.5,
     * capped at 1. For example, radius 40 gives inner 36.8 and outer 66, so a pixel 51.4 away gets
     * t = 0.5; at strength 0.75 that halves to 0.25.
     */
    private static int[] smoothBackground(int[] source, int width, int height, SubjectFocus focus) {
        int radius = Math.max(1, (int) Math.round(ClientConfig.backgroundBlurStrength));
        int[] blurred = boxBlur(source, width, height, radius);
        int[] out = source.clone();
        double subjectRadius = Math.max(4.0D, focus.radius());
        double innerRadius = subjectRadius * 0.92D;
        double outerRadius = subjectRadius * 1.65D;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double distance = focus.distanceTo(x, y);
                if (distance <= innerRadius) continue;
                double t = Math.min(1.0D, (distance - innerRadius) / Math.max(1.0D, outerRadius - innerRadius));
                t *= Math.min(1.0D, ClientConfig.backgroundBlurStrength / 1.5D);
                int idx = x + y * width;
                out[idx] = mix(source[idx], blurred[idx], t);
            }
        }
        return out;
    }

    /**
     * Stretches each pixel inside the focus circle away from the circle's mean, with gain 1 +
     * strength*(0.8 + 0.6*local) and a lift of up to 10 at the center. For example, at strength
     * 0.5 a center pixel 20 above the mean ends 20*1.7 + 10 = 44 above it. Pixels outside the
     * circle are copied unchanged.
     */
    private static int[] boostSubject(int[] source, int width, int height, SubjectFocus focus) {
        int[] out = source.clone();
        double strength = ClientConfig.playerLocalContrastStrength;
        if (strength <= 0.0D) return out;
        int radius = Math.max(4, focus.radius());
        // The circle's bounding box is clipped to the image before averaging; if no pixel is
        // counted, mid-gray 128 is used.
        int minX = Math.max(0, focus.centerX() - radius), maxX = Math.min(width - 1, focus.centerX() + radius);
        int minY = Math.max(0, focus.centerY() - radius), maxY = Math.min(height - 1, focus.centerY() + radius);
        long sum = 0;
        int count = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (focus.distanceTo(x, y) > radius) continue;
                sum += source[x + y * width];
                count++;
            }
        }
        int average = count == 0 ? 128 : (int) (sum / count);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double distance = focus.distanceTo(x, y);
                int idx = x + y * width;
                int value = source[idx];
                if (distance <= radius) {
                    double local = 1.0D - distance / Math.max(1.0D, radius);
                    value = (int) ((value - average) * (1.0D + strength * (0.80D + local * 0.60D)) + average + 10.0D * local);
                    out[idx] = clamp(value);
                }
            }
        }
        return out;
    }

    /**
     * Blends the sharpened image back with weight 0.75 at the focus center, falling to 0 at 1.15
     * radii; the outer one-pixel frame keeps its source values.
     */
    private static int[] sharpenSubject(int[] source, int width, int height, SubjectFocus focus) {
        int[] sharpened = sharpen(source, width, height);
        int[] out = source.clone();
        double radius = Math.max(4.0D, focus.radius() * 1.15D);
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                double distance = focus.distanceTo(x, y);
                if (distance > radius) continue;
                double local = 1.0D - distance / radius;
                int idx = x + y * width;
                out[idx] = mix(source[idx], sharpened[idx], local * 0.75D);
            }
        }
        return out;
    }

    /**
     * A 3x3 kernel of 5 times the center minus the four direct neighbors. A flat area gives 5v -
     * 4v = v, so only edges change, and the outer frame is copied unchanged.
     */
    private static int[] sharpen(int[] source, int width, int height) {
        int[] out = source.clone();
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int center = source[x + y * width] * 5;
                int neighbors = source[x - 1 + y * width] + source[x + 1 + y * width] + source[x + (y - 1) * width] + source[x + (y + 1) * width];
                out[x + y * width] = clamp(center - neighbors);
            }
        }
        return out;
    }

    /**
     * Out-of-range samples repeat the nearest edge pixel, so count is always (2r+1)^2 and the cost
     * grows with the square of the radius.
     */
    private static int[] boxBlur(int[] source, int width, int height, int radius) {
        int[] out = new int[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                int count = 0;
                for (int oy = -radius; oy <= radius; oy++) {
                    int sy = Math.max(0, Math.min(height - 1, y + oy));
                    for (int ox = -radius; ox <= radius; ox++) {
                        int sx = Math.max(0, Math.min(width - 1, x + ox));
                        sum += source[sx + sy * width];
                        count++;
                    }
                }
                out[x + y * width] = sum / Math.max(1, count);
            }
        }
        return out;
    }

    /**
     * The margin is the shorter side divided by 32, but at least 2. The border is that outer band
     * plus a one-pixel line at twice the margin inward. For 256x128, the margin is 4 and the lines
     * sit at x=8 and x=247.
     */
    private static boolean isBorder(int x, int y, int width, int height) {
        int margin = Math.max(2, Math.min(width, height) / 32);
        boolean outer = x < margin || y < margin || x >= width - margin || y >= height - margin;
        boolean inner = x == margin * 2 || y == margin * 2 || x == width - margin * 2 - 1 || y == height - margin * 2 - 1;
        return outer || inner;
    }

    /**
     * Alpha 0 returns from and alpha 1 returns to.
     */
    private static int mix(int from, int to, double alpha) {
        return clamp((int) Math.round(from * (1.0D - alpha) + to * alpha));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Focus circle in image pixels; reason is only carried along with it.
     */
    public record SubjectFocus(int centerX, int centerY, int radius, String reason) {
        /**
         * For example, a 320x240 image with a preferred Y of 0.6 gives center (160,144) and radius
         * 60. The radius is a quarter of the shorter side, but at least 10.
         */
        public static SubjectFocus center(int width, int height, String reason) {
            return new SubjectFocus(
                    width / 2,
                    (int) Math.round(height * ClientConfig.preferredPlayerScreenY),
                    Math.max(10, Math.min(width, height) / 4),
                    reason
            );
        }

        /**
         * Pulls the center onto the image and keeps the radius between 4 and the longer side.
         */
        public SubjectFocus clamped(int width, int height) {
            return new SubjectFocus(
                    Math.max(0, Math.min(width - 1, centerX)),
                    Math.max(0, Math.min(height - 1, centerY)),
                    Math.max(4, Math.min(Math.max(width, height), radius)),
                    reason
            );
        }

        /**
         * Euclidean pixel distance from the center.
         */
        private double distanceTo(int x, int y) {
            int dx = x - centerX;
            int dy = y - centerY;
            return Math.sqrt(dx * dx + dy * dy);
        }
    }
}
