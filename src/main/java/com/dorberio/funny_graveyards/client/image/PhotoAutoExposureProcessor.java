/*
 * Builds a 256-bin histogram of linear luminance and reads four percentiles from it. The image is
 * brightened in place only if auto exposure is enabled and the median is below the configured
 * target; otherwise pixels are left as they are. Each rewritten pixel gets a global exposure
 * multiplier plus a shadow lift weighted toward dark pixels. The returned Result carries the
 * statistics and the factors used.
 */
package com.dorberio.funny_graveyards.client.image;

import com.dorberio.funny_graveyards.ClientConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;

/**
 * Performs luminance-based auto exposure in linear light.
 * It processes RGB only; the alpha channel is never modified.
 */
public final class PhotoAutoExposureProcessor {
    private static final int HISTOGRAM_BINS = 256;

    private PhotoAutoExposureProcessor() {
    }

    public static Result process(NativeImage image) {
        int[] histogram = new int[HISTOGRAM_BINS];
        int width = image.getWidth();
        int height = image.getHeight();
        // Floor of 1 keeps the percentile targets positive for an empty image; its histogram stays
        // empty, percentile returns 1.0, and no exposure is applied unless the target exceeds 1.
        int pixelCount = Math.max(1, width * height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red is read from the low byte and blue from bits 16-23, and the pixel is
                // repacked in the same layout below.
                int abgr = image.getPixelRGBA(x, y);
                double luminance = luminanceLinear(abgr);
                // Luminance in 0..1 maps to bin round(l * 255), so each bin is one 1/255 step.
                int bin = Math.min(HISTOGRAM_BINS - 1, (int) Math.round(luminance * (HISTOGRAM_BINS - 1)));
                histogram[bin]++;
            }
        }

        double p10 = percentile(histogram, pixelCount, 0.10D);
        double median = percentile(histogram, pixelCount, 0.50D);
        double p75 = percentile(histogram, pixelCount, 0.75D);
        double p95 = percentile(histogram, pixelCount, 0.95D);

        // Early return means multiplier 1 and lift 0 with no pixel writes; p10, p75 and p95 are
        // only reported.
        if (!ClientConfig.enablePhotoAutoExposure || median >= ClientConfig.photoExposureTarget) {
            return new Result(false, median, p10, p75, p95, 1.0D, 0.0D);
        }

        // Example with target 0.18 and median 0.06: darkStrength 0.67, multiplier 3 (or the
        // configured cap if lower), lift 0.67 * photoMaxShadowLift.
        double darkStrength = clamp01((ClientConfig.photoExposureTarget - median) / ClientConfig.photoExposureTarget);
        // The 0.02 floor avoids dividing by a zero median, and the lower bound of 1 means this
        // step never darkens.
        double exposureMultiplier = clamp(ClientConfig.photoExposureTarget / Math.max(0.02D, median), 1.0D, ClientConfig.photoMaxExposureMultiplier);
        double shadowLift = ClientConfig.photoMaxShadowLift * darkStrength;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = image.getPixelRGBA(x, y);
                int alpha = (abgr >>> 24) & 255;
                double r = srgbToLinear(abgr & 255);
                double g = srgbToLinear((abgr >>> 8) & 255);
                double b = srgbToLinear((abgr >>> 16) & 255);

                double luminance = 0.2126D * r + 0.7152D * g + 0.0722D * b;
                // Darker pixels receive more of the shadow lift
                double shadowWeight = Math.pow(1.0D - clamp01(luminance), 2.0D);

                double nr = expose(r, exposureMultiplier, shadowLift * shadowWeight);
                double ng = expose(g, exposureMultiplier, shadowLift * shadowWeight);
                double nb = expose(b, exposureMultiplier, shadowLift * shadowWeight);

                int newR = linearToSrgb(nr);
                int newG = linearToSrgb(ng);
                int newB = linearToSrgb(nb);
                image.setPixelRGBA(x, y, (alpha << 24) | (newB << 16) | (newG << 8) | newR);
            }
        }

        return new Result(true, median, p10, p75, p95, exposureMultiplier, shadowLift);
    }

    /**
     * Applies the multiplier, then a further (1 + 2 * lift). With highlight preservation, values
     * above 0.75 roll off toward 1: for example, 1.0 becomes 0.75 + 0.25 * (1 - e^-1), which is
     * about 0.908.
     */
    private static double expose(double value, double exposureMultiplier, double shadowLift) {
        double result = value * exposureMultiplier;
        result *= 1.0D + shadowLift * 2.0D;

        if (ClientConfig.preservePhotoHighlights && result > 0.75D) {
            double over = result - 0.75D;
            result = 0.75D + 0.25D * (1.0D - Math.exp(-over / 0.25D));
        }
        return clamp01(result);
    }

    private static double luminanceLinear(int abgr) {
        double r = srgbToLinear(abgr & 255);
        double g = srgbToLinear((abgr >>> 8) & 255);
        double b = srgbToLinear((abgr >>> 16) & 255);
        return 0.2126D * r + 0.7152D * g + 0.0722D * b;
    }

    /**
     * Standard sRGB decode: linear below the 0.04045 knee, 2.4 power curve above it; linearToSrgb
     * is its inverse.
     */
    private static double srgbToLinear(int channel) {
        double value = channel / 255.0D;
        return value <= 0.04045D ? value / 12.92D : Math.pow((value + 0.055D) / 1.055D, 2.4D);
    }

    private static int linearToSrgb(double value) {
        double clamped = clamp01(value);
        double srgb = clamped <= 0.0031308D ? clamped * 12.92D : 1.055D * Math.pow(clamped, 1.0D / 2.4D) - 0.055D;
        return Math.max(0, Math.min(255, (int) Math.round(srgb * 255.0D)));
    }

    /**
     * Returns the first bin where the running count reaches ceil(pixelCount * p), scaled to 0..1.
     * Example: 100 pixels at p = 0.5 gives target 50.
     */
    private static double percentile(int[] histogram, int pixelCount, double percentile) {
        int target = Math.max(1, (int) Math.ceil(pixelCount * percentile));
        int cumulative = 0;
        for (int i = 0; i < histogram.length; i++) {
            cumulative += histogram[i];
            if (cumulative >= target) {
                return i / (double) (histogram.length - 1);
            }
        }
        return 1.0D;
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Exposure outcome with the luminance percentiles; reportLines prints one key=value per line,
     * with four decimals under Locale.ROOT.
     */
    public record Result(
            boolean applied,
            double medianLuminance,
            double percentile10,
            double percentile75,
            double percentile95,
            double exposureMultiplier,
            double shadowLift
    ) {
        public String reportLines() {
            return String.join(
                    System.lineSeparator(),
                    "autoExposureApplied=" + applied,
                    "medianLuminance=" + decimal(medianLuminance),
                    "luminanceP10=" + decimal(percentile10),
                    "luminanceP75=" + decimal(percentile75),
                    "luminanceP95=" + decimal(percentile95),
                    "exposureMultiplier=" + decimal(exposureMultiplier),
                    "shadowLift=" + decimal(shadowLift)
            );
        }

        private static String decimal(double value) {
            return String.format(Locale.ROOT, "%.4f", value);
        }
    }
}
