/*
 * Holds the analyzer's statistics and verdict flags. compactSummary renders them as one line, with
 * doubles at two decimals under Locale.ROOT so the separator is always a dot. It leaves out
 * nonTransparentRatio and the dark, bright and contrast flags.
 */
package com.dorberio.funny_graveyards.client.image;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record DeathPhotoQualityReport(
        double averageBrightness,
        int minBrightness,
        int maxBrightness,
        double brightnessVariance,
        double nonTransparentRatio,
        double nonBlackRatio,
        int uniqueBucketCount,
        boolean isProbablyBlank,
        boolean isTooDark,
        boolean isTooBright,
        boolean isLowContrast,
        boolean isUsable,
        String reason
) {
    public String compactSummary() {
        return "avg=" + String.format(Locale.ROOT, "%.2f", averageBrightness)
                + ", min=" + minBrightness
                + ", max=" + maxBrightness
                + ", var=" + String.format(Locale.ROOT, "%.2f", brightnessVariance)
                + ", nonBlack=" + String.format(Locale.ROOT, "%.2f", nonBlackRatio)
                + ", unique=" + uniqueBucketCount
                + ", usable=" + isUsable
                + ", reason=" + reason;
    }
}
