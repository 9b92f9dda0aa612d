/*
 * Checks three image helpers against one synthetic 64x48 ARGB picture: the stone engraving filter,
 * the colour memorial filter, and two blank-frame detectors that take different pixel layouts.
 * picture() builds the shared input, mean() averages a vertical band of a per-pixel array, and
 * rgba() repacks the ARGB ints into the RGBA byte order that ReadbackPixelMetrics reads.
 */
package com.dorberio.funny_graveyards.client.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.client.capture.frame.ReadbackPixelMetrics;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PhotoFilterTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    /**
     * Dark on the left, bright on the right; red on the top half, blue on the bottom half.
     */
    private static int[] picture() {
        int[] argb = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The level climbs from 30 at x = 0 to 226 at x = 63, since 63 * 200 / 64
                // truncates to 196.
                int level = 30 + x * 200 / WIDTH;
                // Green is always three quarters of the level, and the top half puts the full
                // level in red while the bottom half puts it in blue. For example, x = 32 gives
                // level 130, so a top pixel has red 130, green 97 and blue 43.
                argb[x + y * WIDTH] = 0xFF000000 | (y < HEIGHT / 2 ? level << 16 | level / 3 : level / 3 << 16 | level) | level * 3 / 4 << 8;
            }
        }
        return argb;
    }

    /**
     * Averages every row over the columns fromX up to but not including toX.
     */
    private static double mean(int[] values, int fromX, int toX) {
        double sum = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = fromX; x < toX; x++) {
                sum += values[x + y * WIDTH];
            }
        }
        return sum / ((toX - fromX) * HEIGHT);
    }

    @Test
    void stoneEngravingTurnsThePictureIntoRepeatableGrayscaleThatKeepsItsLight() {
        UUID textureId = UUID.randomUUID();
        // The same texture id and the same 7 are passed twice, so the byte-for-byte comparison
        // below checks that the output is repeatable for equal inputs.
        byte[] engraved = StoneEngravingFilter.apply(picture(), WIDTH, HEIGHT, textureId, 7);
        assertEquals(WIDTH * HEIGHT, engraved.length);
        assertArrayEquals(engraved, StoneEngravingFilter.apply(picture(), WIDTH, HEIGHT, textureId, 7));
        int[] gray = new int[engraved.length];
        for (int i = 0; i < gray.length; i++) {
            // Masking turns each signed byte into a 0..255 gray level before averaging.
            gray[i] = engraved[i] & 0xFF;
        }
        // The right half must average more than 60 gray levels above the left half, so the
        // picture's left-to-right brightening survives engraving.
        assertTrue(mean(gray, WIDTH / 2, WIDTH) > mean(gray, 0, WIDTH / 2) + 60);
    }

    @Test
    void colourMemorialKeepsColoursOpaqueAndLeavesTheInputAlone() {
        int[] input = picture();
        // The clone is kept to prove that apply does not write into the array it is given.
        int[] before = input.clone();
        int[] filtered = ColorMemorialFilter.apply(input, WIDTH, HEIGHT, StoneEngravingFilter.SubjectFocus.center(WIDTH, HEIGHT, "test"));
        assertArrayEquals(before, input);
        assertTrue(Arrays.stream(filtered).allMatch(pixel -> pixel >>> 24 == 0xFF));
        // Samples column 48 on the bright side: row 2 lies in the red top half and row 45 in the
        // blue bottom half.
        int top = filtered[WIDTH * 3 / 4 + 2 * WIDTH];
        int bottom = filtered[WIDTH * 3 / 4 + (HEIGHT - 3) * WIDTH];
        assertTrue((top >> 16 & 255) > (top & 255), "red stays red");
        assertTrue((bottom & 255) > (bottom >> 16 & 255), "blue stays blue");
    }

    @Test
    void aFlatFrameIsBlankToBothQualityChecksAndAPictureIsNot() {
        int[] flat = new int[WIDTH * HEIGHT];
        Arrays.fill(flat, 0xFF7FA0D0);
        assertTrue(DeathPhotoQualityAnalyzer.analyze(flat, WIDTH, HEIGHT).isProbablyBlank());
        assertFalse(DeathPhotoQualityAnalyzer.analyze(picture(), WIDTH, HEIGHT).isProbablyBlank());
        // An empty array with nonzero dimensions must still come back blank.
        assertTrue(DeathPhotoQualityAnalyzer.analyze(new int[0], WIDTH, HEIGHT).isProbablyBlank());

        assertTrue(ReadbackPixelMetrics.analyze(rgba(flat)).blank());
        ReadbackPixelMetrics metrics = ReadbackPixelMetrics.analyze(rgba(picture()));
        assertFalse(metrics.blank());
        // Every pixel of picture() has alpha 0xFF, so the opaque share is exactly 1.0.
        assertEquals(1.0D, metrics.alphaRatio());
        assertTrue(ReadbackPixelMetrics.analyze(new byte[0]).blank());
    }

    /**
     * Each cast keeps the low 8 bits of its channel, and the unsigned shift moves alpha down
     * without sign extension.
     */
    private static byte[] rgba(int[] argb) {
        byte[] bytes = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            bytes[i * 4] = (byte) (argb[i] >> 16);
            bytes[i * 4 + 1] = (byte) (argb[i] >> 8);
            bytes[i * 4 + 2] = (byte) argb[i];
            bytes[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return bytes;
    }
}
