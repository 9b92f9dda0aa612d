/*
 * Lets a fixed-size screen be drawn at half scale when it does not fit: fit picks the scale, and
 * the other helpers turn real sizes and mouse coordinates into that scaled space.
 */
package com.dorberio.funny_graveyards.client.screen;

final class GraveGuiScale {
    private GraveGuiScale() {
    }

    static float fit(int screenWidth, int screenHeight, int imageWidth, int imageHeight) {
        return screenWidth >= imageWidth && screenHeight >= imageHeight ? 1.0F : 0.5F;
    }

    static int virtualSize(int screenSize, float scale) {
        // At scale 0.5 a 300-pixel screen becomes 600 virtual pixels.
        return Math.round(screenSize / scale);
    }

    static double virtualCoordinate(double coordinate, float scale) {
        return coordinate / scale;
    }
}
