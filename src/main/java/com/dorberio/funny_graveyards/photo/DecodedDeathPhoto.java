/*
 * Holds decoded ARGB pixels and whether they are the placeholder.
 */
package com.dorberio.funny_graveyards.photo;

public record DecodedDeathPhoto(int width, int height, int[] argbPixels, boolean fallback) {
}
