/*
 * Computes the texture UV rectangle that fits a photo onto a frame of a given aspect ratio. COVER
 * crops the image's longer axis so the visible part matches the frame aspect, optionally centering
 * the crop on a normalized subject position. CONTAIN and non-positive frame sizes show the whole
 * image. Every result except the invalid-image case is then pulled in by half a texel.
 */
package com.dorberio.funny_graveyards.client.render;

public final class PhotoUvCrop {
    private PhotoUvCrop() {
    }

    /**
     * Example: a 1920x1080 image (aspect 1.778) on a 1x1 frame gives visibleWidth 0.5625. With
     * subject x 0.9, uMin = 0.9 - 0.28125 = 0.61875, which is clamped to 1 - 0.5625 = 0.4375, so u
     * spans 0.4375..1.0 before the inset.
     */
    public static Layout calculate(
            int imageWidth, int imageHeight,
            double targetWidth, double targetHeight,
            double subjectX, double subjectY,
            PhotoDisplayMode mode,
            boolean subjectAware
    ) {
        // A non-positive image size returns FULL without an inset, which also avoids dividing by
        // zero below.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return Layout.FULL;
        }
        if (targetWidth <= 0.0D || targetHeight <= 0.0D || mode == PhotoDisplayMode.CONTAIN) {
            return inset(Layout.FULL, imageWidth, imageHeight);
        }

        double imageAspect = (double) imageWidth / imageHeight;
        double targetAspect = targetWidth / targetHeight;
        // Subject coordinates are clamped to 0..1; without subject awareness the crop is centered.
        double centerX = subjectAware ? clamp01(subjectX) : 0.5D;
        double centerY = subjectAware ? clamp01(subjectY) : 0.5D;

        if (imageAspect > targetAspect) {
            double visibleWidth = targetAspect / imageAspect;
            // Clamping the start to [0, 1 - visibleWidth] slides the window back inside the
            // texture when the subject is near an edge.
            double uMin = clamp(centerX - visibleWidth * 0.5D, 0.0D, 1.0D - visibleWidth);
            return inset(new Layout((float) uMin, (float) (uMin + visibleWidth), 0.0F, 1.0F), imageWidth, imageHeight);
        }
        if (imageAspect < targetAspect) {
            double visibleHeight = imageAspect / targetAspect;
            double vMin = clamp(centerY - visibleHeight * 0.5D, 0.0D, 1.0D - visibleHeight);
            return inset(new Layout(0.0F, 1.0F, (float) vMin, (float) (vMin + visibleHeight)), imageWidth, imageHeight);
        }
        return inset(Layout.FULL, imageWidth, imageHeight);
    }

    // Pulls the UV bounds in by half a texel to avoid sampling neighbouring pixels at the edges
    private static Layout inset(Layout layout, int imageWidth, int imageHeight) {
        // The min and max keep each bound from crossing the opposite one when the span is narrower
        // than a texel. For a 1-pixel-wide image the inset is 0.5, so both u bounds become 0.5.
        float uInset = 0.5F / imageWidth;
        float vInset = 0.5F / imageHeight;
        return new Layout(
                Math.min(layout.uMax(), layout.uMin() + uInset),
                Math.max(layout.uMin(), layout.uMax() - uInset),
                Math.min(layout.vMax(), layout.vMin() + vInset),
                Math.max(layout.vMin(), layout.vMax() - vInset)
        );
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Bounds are normalized texture coordinates; FULL covers the whole texture.
     */
    public record Layout(float uMin, float uMax, float vMin, float vMax) {
        public static final Layout FULL = new Layout(0.0F, 1.0F, 0.0F, 1.0F);
    }
}
