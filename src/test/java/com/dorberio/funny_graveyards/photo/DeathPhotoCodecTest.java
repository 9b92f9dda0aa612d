/*
 * Tests DeathPhotoCodec in isolation: a lossless colour round trip, dropping to a smaller colour
 * format when the byte limit shrinks, and the checks that refuse gray data of the wrong size,
 * format or length. It also checks that damaged data decodes to the fallback picture.
 */
package com.dorberio.funny_graveyards.photo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class DeathPhotoCodecTest {
    private static int[] noise(int width, int height) {
        // A fixed seed gives the same pixels on every run, so the byte sizes compared below are
        // repeatable.
        Random random = new Random(42);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // nextInt(0x1000000) yields 0..0xFFFFFF and the OR sets alpha to 255; for example
            // 0x123456 becomes 0xFF123456.
            argb[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        return argb;
    }

    @Test
    void aColourPhotoSurvivesEncodeAndDecode() {
        int[] argb = noise(24, 16);
        DeathPhotoCodec.EncodedPhoto encoded = DeathPhotoCodec.encodeColor(argb, 24, 16, 100_000).orElseThrow();
        assertEquals(DeathPhotoCodec.COLOR_RGB888_FORMAT, encoded.formatVersion());
        DecodedDeathPhoto decoded = DeathPhotoCodec.decodeToArgbOptional(24, 16, encoded.formatVersion(), encoded.compressedData(), false, 100_000).orElseThrow();
        // Exact equality shows that the RGB888 format is lossless for opaque pixels.
        assertArrayEquals(argb, decoded.argbPixels());
        assertFalse(decoded.fallback());
    }

    @Test
    void aTightLimitLowersTheColourDepthThenGivesUp() {
        int[] argb = noise(24, 16);
        int rgb888 = DeathPhotoCodec.encodeColor(argb, 24, 16, 100_000).orElseThrow().compressedData().length;
        // A limit one byte under the RGB888 size forces one of the smaller formats.
        DeathPhotoCodec.EncodedPhoto smaller = DeathPhotoCodec.encodeColor(argb, 24, 16, rgb888 - 1).orElseThrow();
        assertTrue(Arrays.asList(DeathPhotoCodec.COLOR_RGB565_FORMAT, DeathPhotoCodec.COLOR_RGB332_FORMAT).contains(smaller.formatVersion()));
        assertTrue(DeathPhotoCodec.validate(24, 16, smaller.formatVersion(), smaller.compressedData(), rgb888));
        // No format fits in 10 bytes, so encoding gives up and returns empty.
        assertTrue(DeathPhotoCodec.encodeColor(argb, 24, 16, 10).isEmpty());
    }

    @Test
    void damagedOrMismatchedDataIsRefusedAndDecodesToTheFallback() {
        // One gray byte per pixel: 24 * 16 = 384 bytes.
        byte[] gray = new byte[24 * 16];
        Arrays.fill(gray, (byte) 90);
        byte[] compressed = DeathPhotoCodec.encodeGray(gray, 10_000).orElseThrow();
        assertArrayEquals(gray, DeathPhotoCodec.decodeGray(24, 16, compressed, 10_000).orElseThrow());
        assertFalse(DeathPhotoCodec.validate(32, 16, DeathPhotoCodec.STONE_GRAY_FORMAT, compressed, 10_000), "wrong size");
        assertFalse(DeathPhotoCodec.validate(24, 16, "PNG", compressed, 10_000), "unknown format");
        assertFalse(DeathPhotoCodec.validate(24, 16, DeathPhotoCodec.STONE_GRAY_FORMAT, compressed, compressed.length - 1), "over the limit");
        byte[] corrupt = compressed.clone();
        // Flipping bits in the middle byte damages the data without changing its length.
        corrupt[corrupt.length / 2] ^= 0x5A;
        DecodedDeathPhoto fallback = DeathPhotoCodec.decodeToArgb(24, 16, corrupt, false, 10_000);
        assertTrue(fallback.fallback());
        // The fallback has the requested size, so callers always get width * height pixels.
        assertArrayEquals(DeathPhotoCodec.fallbackArgb(24, 16), fallback.argbPixels());
    }
}
