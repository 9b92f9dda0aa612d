/*
 * Grades an ARGB frame from its integer Rec. 601 gray values and a coarse color histogram. One
 * pass gathers mean, min, max, transparency, non-black count and buckets; a second pass computes
 * variance around the final mean. Each failed test sets a flag, and the first one in a fixed
 * priority names the reason.
 */
package com.dorberio.funny_graveyards.client.image;

import java.util.HashSet;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DeathPhotoQualityAnalyzer {
    private DeathPhotoQualityAnalyzer() {
    }

    public static DeathPhotoQualityReport analyze(int[] argbPixels, int width, int height) {
        // Width and height are only checked to be positive; all statistics use the array's own
        // length.
        if (argbPixels.length == 0 || width <= 0 || height <= 0) {
            return bad("empty pixel buffer");
        }
        long sum = 0L;
        long transparentPixels = 0L;
        long nonBlackPixels = 0L;
        int min = 255;
        int max = 0;
        // Grays are kept so variance can be taken around the true mean after the first pass.
        int[] grays = new int[argbPixels.length];
        Set<Integer> buckets = new HashSet<>();

        for (int i = 0; i < argbPixels.length; i++) {
            int pixel = argbPixels[i];
            int alpha = (pixel >>> 24) & 255;
            int r = (pixel >> 16) & 255;
            int g = (pixel >> 8) & 255;
            int b = pixel & 255;
            int gray = (r * 299 + g * 587 + b * 114) / 1000;
            grays[i] = gray;
            sum += gray;
            min = Math.min(min, gray);
            max = Math.max(max, gray);
            if (alpha < 16) {
                transparentPixels++;
            }
            if (gray > 8) {
                nonBlackPixels++;
            }
            // Keeps the top 3 bits of each channel, giving 512 possible buckets; for example, r
            // 200, g 40, b 10 falls in bucket 6 << 6 | 1 << 3 | 0 = 392.
            buckets.add((r >> 5) << 6 | (g >> 5) << 3 | (b >> 5));
        }

        double average = sum / (double) argbPixels.length;
        double variance = 0.0;
        for (int gray : grays) {
            double delta = gray - average;
            variance += delta * delta;
        }
        variance /= argbPixels.length;

        double nonTransparentRatio = 1.0 - (transparentPixels / (double) argbPixels.length);
        double nonBlackRatio = nonBlackPixels / (double) argbPixels.length;
        // A frame is transparent when more than 10% of its pixels have alpha below 16.
        boolean isTransparent = nonTransparentRatio < 0.90;
        // Darkness needs both a mean under 10 and fewer than 20% of pixels above gray 8, so a dark
        // scene with some lit spots still passes.
        boolean tooDark = average < 10.0 && nonBlackRatio < 0.20;
        boolean tooBright = average > 246.0;
        // Fails if the gray spread is under 10 levels, or if the variance is under 18 (standard
        // deviation of about 4.2).
        boolean lowContrast = max - min < 10 || variance < 18.0;
        boolean nearlyOneColor = buckets.size() <= 3;
        boolean probablyBlank = isTransparent || tooDark || tooBright || lowContrast || nearlyOneColor;

        // Only the first failing test, in this order, names the reason; later flags may still be
        // set in the report.
        String reason = "GOOD";
        if (isTransparent) {
            reason = "transparent frame";
        } else if (tooDark) {
            reason = "too dark";
        } else if (tooBright) {
            reason = "too bright";
        } else if (lowContrast) {
            reason = "low contrast";
        } else if (nearlyOneColor) {
            reason = "nearly one color";
        }
        return new DeathPhotoQualityReport(
                average,
                min,
                max,
                variance,
                nonTransparentRatio,
                nonBlackRatio,
                buckets.size(),
                probablyBlank,
                tooDark,
                tooBright,
                lowContrast,
                !probablyBlank,
                reason
        );
    }

    /**
     * Expands each byte into an opaque gray pixel, so alpha tests always pass and each pixel falls
     * in a bucket where r, g and b are equal.
     */
    public static DeathPhotoQualityReport analyzeGray(byte[] gray, int width, int height) {
        int[] argb = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            int value = gray[i] & 255;
            argb[i] = 0xff000000 | (value << 16) | (value << 8) | value;
        }
        return analyze(argb, width, height);
    }

    private static DeathPhotoQualityReport bad(String reason) {
        // All statistics are zero; the frame is marked blank, dark, low contrast and unusable.
        return new DeathPhotoQualityReport(0.0, 0, 0, 0.0, 0.0, 0.0, 0, true, true, false, true, false, reason);
    }
}
