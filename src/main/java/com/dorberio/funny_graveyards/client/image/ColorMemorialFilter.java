/*
 * Applies an optional chain of tone edits to an ARGB pixel array, each step switched on by a
 * client config flag. Steps run in a fixed order: global exposure/contrast/saturation, a local
 * boost around a subject circle, a faint corner vignette, and a neighbour-based sharpen last.
 * Every output pixel that a step writes is forced fully opaque.
 */
package com.dorberio.funny_graveyards.client.image;

import com.dorberio.funny_graveyards.ClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ColorMemorialFilter {
    private ColorMemorialFilter() {
    }

    /**
     * Works on a clone, so the caller's array is never modified; sharpen returns yet another
     * array. The pixel loops assume argb holds at least width * height entries.
     */
    public static int[] apply(int[] argb, int width, int height, StoneEngravingFilter.SubjectFocus focus) {
        int[] result = argb.clone();
        if (ClientConfig.enableColorCorrection) {
            correctColor(result, width, height);
        }
        if (ClientConfig.playerContrastBoost && focus != null) {
            boostSubject(result, width, height, focus.clamped(width, height));
        }
        if (ClientConfig.enableGentleVignette) {
            vignette(result, width, height);
        }
        if (ClientConfig.enablePostSharpen && ClientConfig.postSharpenStrength > 0.0) {
            result = sharpen(result, width, height, ClientConfig.postSharpenStrength);
        }
        return result;
    }

    /**
     * Per channel: scale by automatic exposure, stretch around 128 by contrast, then push away
     * from Rec. 601 luma by saturation. Example: channel 100, exposure 1.2, contrast 1.1 gives
     * (120 - 128) * 1.1 + 128 = 119.2, truncated to 119.
     */
    private static void correctColor(int[] pixels, int width, int height) {
        double exposure = automaticExposure(pixels);
        double contrast = ClientConfig.colorContrast;
        double saturation = ClientConfig.colorSaturation;
        for (int i = 0; i < width * height; i++) {
            int p = pixels[i];
            int r = clamp((int) (((((p >> 16) & 255) * exposure) - 128.0) * contrast + 128.0));
            int g = clamp((int) (((((p >> 8) & 255) * exposure) - 128.0) * contrast + 128.0));
            int b = clamp((int) ((((p & 255) * exposure) - 128.0) * contrast + 128.0));
            double gray = r * 0.299 + g * 0.587 + b * 0.114;
            r = clamp((int) (gray + (r - gray) * saturation));
            g = clamp((int) (gray + (g - gray) * saturation));
            b = clamp((int) (gray + (b - gray) * saturation));
            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Averages integer luma over the whole array. Dark frames get gain 108 / avg capped at 1.35
     * (avg 85 gives 1.27, avg 60 gives 1.35); bright frames get 178 / avg floored at 0.82 (avg 200
     * gives 0.89). An empty array averages 0 and gets 1.35.
     */
    private static double automaticExposure(int[] pixels) {
        long total = 0L;
        for (int p : pixels) {
            total += (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
        }
        double avg = total / (double) Math.max(1, pixels.length);
        if (avg < 90.0) {
            return Math.min(1.35, 108.0 / Math.max(16.0, avg));
        }
        if (avg > 188.0) {
            return Math.max(0.82, 178.0 / avg);
        }
        return 1.0;
    }

    /**
     * Only pixels within radius of the center are touched. Boost ramps from 0.056 * strength at
     * the edge to 0.16 * strength once a pixel is feather (22% of radius) inside. Example: radius
     * 50, distance 45, strength 1: local 5 / 11 = 0.45, boost about 0.103, so contrast 1.103,
     * brightness +0.52.
     */
    private static void boostSubject(int[] pixels, int width, int height, StoneEngravingFilter.SubjectFocus focus) {
        int radius = focus.radius();
        double feather = Math.max(1.0, radius * 0.22);
        double strength = Math.max(0.0, ClientConfig.playerLocalContrastStrength);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx = x - focus.centerX();
                int dy = y - focus.centerY();
                double distance = Math.sqrt(dx * dx + dy * dy);
                int index = x + y * width;
                if (distance <= radius) {
                    double local = Math.min(1.0, (radius - distance) / feather);
                    double boost = (0.35 + local * 0.65) * 0.16 * strength;
                    pixels[index] = adjust(pixels[index], 1.0 + boost, boost * 5.0, 1.0 + boost * 0.2);
                }
            }
        }
    }

    /**
     * Same contrast-then-saturation math as correctColor, without exposure but with an additive
     * brightness offset after contrast.
     */
    private static int adjust(int p, double contrast, double brightness, double saturation) {
        int r = clamp((int) ((((p >> 16) & 255) - 128.0) * contrast + 128.0 + brightness));
        int g = clamp((int) ((((p >> 8) & 255) - 128.0) * contrast + 128.0 + brightness));
        int b = clamp((int) (((p & 255) - 128.0) * contrast + 128.0 + brightness));
        double gray = r * 0.299 + g * 0.587 + b * 0.114;
        r = clamp((int) (gray + (r - gray) * saturation));
        g = clamp((int) (gray + (g - gray) * saturation));
        b = clamp((int) (gray + (b - gray) * saturation));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Offsets are normalised to about -0.5..0.5 per axis, and darkening only starts once nx² + ny²
     * exceeds about 0.178. At a corner, d = 0.5 * 1.8 - 0.32 = 0.58, so the blend toward 0x101010
     * peaks near 2.6%.
     */
    private static void vignette(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double nx = (x - width * 0.5) / width;
                double ny = (y - height * 0.5) / height;
                double d = Math.min(1.0, Math.max(0.0, (nx * nx + ny * ny) * 1.8 - 0.32));
                double amount = d * 0.045;
                pixels[x + y * width] = mix(pixels[x + y * width], 0xFF101010, amount);
            }
        }
    }

    /**
     * Reads only from source, so already-sharpened pixels never feed their neighbours. The
     * one-pixel border is copied unchanged, and images narrower or shorter than 3 pixels pass
     * through untouched.
     */
    private static int[] sharpen(int[] source, int width, int height, double strength) {
        int[] result = source.clone();
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int index = x + y * width;
                int center = source[index];
                int left = source[x - 1 + y * width];
                int right = source[x + 1 + y * width];
                int up = source[x + (y - 1) * width];
                int down = source[x + (y + 1) * width];
                int r = sharpenChannel((center >> 16) & 255, (left >> 16) & 255, (right >> 16) & 255, (up >> 16) & 255, (down >> 16) & 255, strength);
                int g = sharpenChannel((center >> 8) & 255, (left >> 8) & 255, (right >> 8) & 255, (up >> 8) & 255, (down >> 8) & 255, strength);
                int b = sharpenChannel(center & 255, left & 255, right & 255, up & 255, down & 255, strength);
                result[index] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return result;
    }

    /**
     * Unsharp step against the 4-neighbour mean. Example: center 120, neighbour mean 100, strength
     * 0.5 gives 130.
     */
    private static int sharpenChannel(int center, int left, int right, int up, int down, double strength) {
        double avg = (left + right + up + down) * 0.25;
        return clamp((int) Math.round(center + (center - avg) * strength));
    }

    /**
     * Linear blend per channel: amount 0 keeps a, amount 1 gives b.
     */
    private static int mix(int a, int b, double amount) {
        double keep = 1.0 - amount;
        int r = (int) (((a >> 16) & 255) * keep + ((b >> 16) & 255) * amount);
        int g = (int) (((a >> 8) & 255) * keep + ((b >> 8) & 255) * amount);
        int bl = (int) ((a & 255) * keep + (b & 255) * amount);
        return 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(bl);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
