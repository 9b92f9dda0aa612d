package com.dorberio.funny_graveyards.client.capture.frame;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Cheap checks on a read-back frame, over an even sample of its pixels: the spread of luminance and
 * the share of pixels with any alpha. A frame whose luminance barely varies is blank: it is one flat
 * colour, or nothing was drawn yet.
 */
@OnlyIn(Dist.CLIENT)
public record ReadbackPixelMetrics(int sampledPixels, double meanLuminance, double pixelVariance, double alphaRatio, boolean blank) {
    private static final int MAX_SAMPLES = 4096;
    /**
     * Luminance variance on the 0-255 scale, so a standard deviation under one step.
     */
    private static final double MIN_VARIANCE = 1.0D;

    public static ReadbackPixelMetrics analyze(byte[] rgbaBottomUp) {
        int pixelCount = rgbaBottomUp == null ? 0 : rgbaBottomUp.length / 4;
        if (pixelCount == 0) {
            return new ReadbackPixelMetrics(0, 0, 0, 0, true);
        }
        int step = Math.max(1, pixelCount / MAX_SAMPLES);
        int samples = 0;
        int withAlpha = 0;
        double sum = 0;
        double sumSquares = 0;
        for (int pixel = 0; pixel < pixelCount; pixel += step) {
            int offset = pixel * 4;
            double luminance = 0.2126D * (rgbaBottomUp[offset] & 0xFF)
                    + 0.7152D * (rgbaBottomUp[offset + 1] & 0xFF)
                    + 0.0722D * (rgbaBottomUp[offset + 2] & 0xFF);
            sum += luminance;
            sumSquares += luminance * luminance;
            if ((rgbaBottomUp[offset + 3] & 0xFF) != 0) {
                withAlpha++;
            }
            samples++;
        }
        double mean = sum / samples;
        double variance = Math.max(0.0D, sumSquares / samples - mean * mean);
        return new ReadbackPixelMetrics(samples, mean, variance, (double) withAlpha / samples, variance < MIN_VARIANCE);
    }

    public String summary() {
        return String.format(Locale.ROOT, "samples=%d meanLuminance=%.2f variance=%.2f alphaRatio=%.3f blank=%s",
                sampledPixels, meanLuminance, pixelVariance, alphaRatio, blank);
    }
}
