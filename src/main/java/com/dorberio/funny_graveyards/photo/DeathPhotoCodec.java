/*
 * Compresses photo pixels into Deflate blobs that must fit a byte limit, and turns stored blobs
 * back into opaque ARGB pixel arrays, drawing a placeholder when decoding fails. Encoding packs
 * ARGB into one of the byte layouts named by the format strings, and encodeRaw deflates that and
 * gives up once the output passes the limit; encodeColor moves from the richest layout to the
 * smallest until one fits. Decoding runs basicValid, works out the exact raw length for the
 * format, inflates to exactly that length, then unpacks per format. validate follows the same path
 * without unpacking, so with the same arguments a blob that validates also decodes.
 */
package com.dorberio.funny_graveyards.photo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeathPhotoCodec {
    /**
     * Each photo stores its format string, which selects both the expected raw length and the
     * unpacker: gray and RGB332 use 1 byte per pixel, RGB565 uses 2 and RGB888 uses 3.
     */
    public static final String STONE_GRAY_FORMAT = "STONE_GRAY_V1";
    public static final String COLOR_RGB888_FORMAT = "COLOR_RGB888_V1";
    public static final String COLOR_RGB565_FORMAT = "COLOR_RGB565_V1";
    public static final String COLOR_RGB332_FORMAT = "COLOR_RGB332_V1";
    /**
     * This is the RGB888 name again, not a separate layout.
     */
    public static final String FORMAT_VERSION = COLOR_RGB888_FORMAT;

    private DeathPhotoCodec() {}

    /**
     * Returns the first layout whose compressed size fits maxBytes, giving up colour depth to save
     * space. For 64x64 the raw input is 12288, then 8192, then 4096 bytes, so a photo that
     * deflates past the limit at full colour gets two smaller tries; the result is empty only when
     * even RGB332 is too large. The tag in EncodedPhoto must be stored with the bytes because
     * decoding needs it.
     */
    public static Optional<EncodedPhoto> encodeColor(int[] argb, int width, int height, int maxBytes) {
        Optional<byte[]> rgb888 = encodeRaw(packRgb888(argb, width, height), maxBytes);
        if (rgb888.isPresent()) {
            return Optional.of(new EncodedPhoto(COLOR_RGB888_FORMAT, rgb888.get()));
        }
        Optional<byte[]> rgb565 = encodeRaw(packRgb565(argb, width, height), maxBytes);
        if (rgb565.isPresent()) {
            return Optional.of(new EncodedPhoto(COLOR_RGB565_FORMAT, rgb565.get()));
        }
        return encodeRaw(packRgb332(argb, width, height), maxBytes)
                .map(bytes -> new EncodedPhoto(COLOR_RGB332_FORMAT, bytes));
    }

    /**
     * Expects one byte per pixel already; no header or size is added, so the caller must keep
     * width and height to decode with decodeGray.
     */
    public static Optional<byte[]> encodeGray(byte[] grayscale, int maxBytes) {
        return encodeRaw(grayscale, maxBytes);
    }

    /**
     * Returns empty for empty input or when the deflated stream grows past maxBytes. The check
     * runs after each chunk of up to 2048 bytes, so oversized input stops early instead of being
     * compressed in full first.
     */
    private static Optional<byte[]> encodeRaw(byte[] raw, int maxBytes) {
        if (raw.length == 0) {
            return Optional.empty();
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();

        byte[] buffer = new byte[2048];
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(raw.length, maxBytes));
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            // A call that yields no bytes ends the loop and keeps what was written so far.
            if (count <= 0) {
                break;
            }
            output.write(buffer, 0, count);
            if (output.size() > maxBytes) {
                // Releases the native compressor before the early return; the normal path releases
                // it below.
                deflater.end();
                return Optional.empty();
            }
        }
        deflater.end();
        return Optional.of(output.toByteArray());
    }

    /**
     * Decodes only the gray layout and returns raw bytes rather than ARGB; the result is exactly
     * width*height bytes long.
     */
    public static Optional<byte[]> decodeGray(int width, int height, byte[] compressedData, int maxCompressedBytes) {
        if (!basicValid(width, height, STONE_GRAY_FORMAT, compressedData, maxCompressedBytes)) {
            return Optional.empty();
        }
        return inflate(compressedData, width * height);
    }

    /**
     * True when the blob passes the shape and size checks and inflates to exactly the length its
     * format needs; the pixels themselves are not unpacked.
     */
    public static boolean validate(int width, int height, String formatVersion, byte[] compressedData, int maxCompressedBytes) {
        if (!basicValid(width, height, formatVersion, compressedData, maxCompressedBytes)) {
            return false;
        }
        int expectedLength = expectedRawLength(width, height, formatVersion);
        return expectedLength > 0 && inflate(compressedData, expectedLength).isPresent();
    }

    /**
     * Empty on any check or inflation failure; the caller's fallback flag is carried into the
     * result unchanged.
     */
    public static Optional<DecodedDeathPhoto> decodeToArgbOptional(int width, int height, String formatVersion, byte[] compressedData, boolean fallback, int maxCompressedBytes) {
        if (!basicValid(width, height, formatVersion, compressedData, maxCompressedBytes)) {
            return Optional.empty();
        }
        int expectedLength = expectedRawLength(width, height, formatVersion);
        Optional<byte[]> raw = expectedLength <= 0 ? Optional.empty() : inflate(compressedData, expectedLength);
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        int[] pixels = switch (formatVersion) {
            case STONE_GRAY_FORMAT -> unpackGray(raw.get(), width, height);
            case COLOR_RGB888_FORMAT -> unpackRgb888(raw.get(), width, height);
            case COLOR_RGB565_FORMAT -> unpackRgb565(raw.get(), width, height);
            case COLOR_RGB332_FORMAT -> unpackRgb332(raw.get(), width, height);
            default -> fallbackArgb(width, height);
        };
        return Optional.of(new DecodedDeathPhoto(width, height, pixels, fallback));
    }

    /**
     * Never returns null: any failure yields the placeholder pattern with fallback forced to true,
     * so callers can read that flag to tell a placeholder from a real photo.
     */
    public static DecodedDeathPhoto decodeToArgb(int width, int height, String formatVersion, byte[] compressedData, boolean fallback, int maxCompressedBytes) {
        return decodeToArgbOptional(width, height, formatVersion, compressedData, fallback, maxCompressedBytes)
                .orElseGet(() -> new DecodedDeathPhoto(width, height, fallbackArgb(width, height), true));
    }

    /**
     * Same as the full overload with the gray format.
     */
    public static DecodedDeathPhoto decodeToArgb(int width, int height, byte[] compressedData, boolean fallback, int maxCompressedBytes) {
        return decodeToArgb(width, height, STONE_GRAY_FORMAT, compressedData, fallback, maxCompressedBytes);
    }

    /**
     * Gray version of the placeholder, weighting red, green and blue by 299, 587 and 114 per
     * thousand; a white pixel gives 255*1000/1000 = 255. A size of zero or less still yields a
     * one-byte array.
     */
    public static byte[] fallbackGray(int width, int height) {
        byte[] pixels = new byte[Math.max(1, width * height)];
        int[] argb = fallbackArgb(width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = argb[Math.min(i, argb.length - 1)];
            pixels[i] = (byte) (((color >> 16 & 255) * 299 + (color >> 8 & 255) * 587 + (color & 255) * 114) / 1000);
        }
        return pixels;
    }

    /**
     * Draws the placeholder: a four-pixel border, a vertical cross and a horizontal bar in a light
     * shade, and a textured fill elsewhere. For 64x64 the cross covers columns 31 to 33
     * (half-width max(1, 64/48) = 1) on rows 13 to 37, and the bar covers rows 20 to 22
     * (half-height max(1, 64/80) = 1) across columns 22 to 41.
     */
    public static int[] fallbackArgb(int width, int height) {
        // The array has at least one element so that index 0 exists even when width*height is zero
        // or negative; in that case the loops do not run and only the fill colour remains.
        int[] pixels = new int[Math.max(1, width * height)];
        Arrays.fill(pixels, 0xFF76736C);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean border = x < 4 || y < 4 || x >= width - 4 || y >= height - 4;
                boolean cross = Math.abs(x - width / 2) <= Math.max(1, width / 48) && y > height / 5 && y < height * 3 / 5;
                boolean bar = Math.abs(y - height / 3) <= Math.max(1, height / 80) && x > width / 3 && x < width * 2 / 3;
                // The fill adds 0 to 7 times 65536, which raises only the red byte by up to 7 in a
                // repeating diagonal pattern from (x*13 + y*7) & 7; at (1, 0) this gives 13 & 7 =
                // 5.
                int shade = border ? 0xFF4E4A43 : cross || bar ? 0xFFD0C6AE : 0xFF827D72 + ((x * 13 + y * 7) & 7) * 65536;
                pixels[x + y * width] = shade;
            }
        }
        return pixels;
    }

    /**
     * Each dimension must be 1 to 256, and the blob must be non-empty and within
     * maxCompressedBytes; the format is checked first so later steps can rely on a known format.
     */
    private static boolean basicValid(int width, int height, String formatVersion, byte[] compressedData, int maxCompressedBytes) {
        return isSupportedFormat(formatVersion)
                && width > 0
                && height > 0
                && width <= 256
                && height <= 256
                && compressedData != null
                && compressedData.length > 0
                && compressedData.length <= maxCompressedBytes
                && width * height <= 65536;
    }

    private static boolean isSupportedFormat(String formatVersion) {
        return STONE_GRAY_FORMAT.equals(formatVersion)
                || COLOR_RGB888_FORMAT.equals(formatVersion)
                || COLOR_RGB565_FORMAT.equals(formatVersion)
                || COLOR_RGB332_FORMAT.equals(formatVersion);
    }

    private static int expectedRawLength(int width, int height, String formatVersion) {
        int pixels = width * height;
        return switch (formatVersion) {
            case STONE_GRAY_FORMAT, COLOR_RGB332_FORMAT -> pixels;
            case COLOR_RGB565_FORMAT -> pixels * 2;
            case COLOR_RGB888_FORMAT -> pixels * 3;
            default -> -1;
        };
    }

    /**
     * Inflates in a single call into a buffer of exactly expectedLength. A stream that yields
     * fewer bytes fails the count, and one with more leaves the inflater unfinished, so both are
     * rejected; corrupt data throws DataFormatException, which also maps to empty.
     */
    private static Optional<byte[]> inflate(byte[] compressedData, int expectedLength) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressedData);
        byte[] output = new byte[expectedLength];
        try {
            int inflated = inflater.inflate(output);
            if (inflated != expectedLength || !inflater.finished()) {
                return Optional.empty();
            }
            return Optional.of(output);
        } catch (DataFormatException exception) {
            return Optional.empty();
        } finally {
            // Frees the native inflater on every path, including the failure returns.
            inflater.end();
        }
    }

    private static byte[] packRgb888(int[] argb, int width, int height) {
        byte[] raw = new byte[width * height * 3];
        for (int i = 0; i < width * height; i++) {
            // If argb is shorter than width*height, the last pixel is repeated for the rest.
            int color = argb[Math.min(i, argb.length - 1)];
            // Alpha is dropped; each pixel takes three bytes in red, green, blue order.
            raw[i * 3] = (byte) (color >> 16 & 255);
            raw[i * 3 + 1] = (byte) (color >> 8 & 255);
            raw[i * 3 + 2] = (byte) (color & 255);
        }
        return raw;
    }

    private static byte[] packRgb565(int[] argb, int width, int height) {
        byte[] raw = new byte[width * height * 2];
        for (int i = 0; i < width * height; i++) {
            int color = argb[Math.min(i, argb.length - 1)];
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            // Keeps the top 5, 6 and 5 bits of red, green and blue in a big-endian 16-bit word.
            // For 0xFFFF8040 this gives 0xF800 | 0x0400 | 0x08 = 0xFC08, stored as bytes 0xFC then
            // 0x08.
            int packed = (red & 248) << 8 | (green & 252) << 3 | blue >> 3;
            raw[i * 2] = (byte) (packed >> 8);
            raw[i * 2 + 1] = (byte) packed;
        }
        return raw;
    }

    private static byte[] packRgb332(int[] argb, int width, int height) {
        byte[] raw = new byte[width * height];
        for (int i = 0; i < width * height; i++) {
            int color = argb[Math.min(i, argb.length - 1)];
            int red = color >> 16 & 224;
            int green = color >> 8 & 224;
            int blue = color & 192;
            // The top 3 bits of red and green and the top 2 bits of blue go into bits 7-5, 4-2 and
            // 1-0; 0xFFFF8040 becomes 224 | 16 | 1 = 0xF1.
            raw[i] = (byte) (red | green >> 3 | blue >> 6);
        }
        return raw;
    }

    private static int[] unpackGray(byte[] raw, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int gray = raw[Math.min(i, raw.length - 1)] & 255;
            // The gray value is copied into all three channels with full alpha.
            pixels[i] = 0xFF000000 | gray << 16 | gray << 8 | gray;
        }
        return pixels;
    }

    private static int[] unpackRgb888(byte[] raw, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int base = i * 3;
            int red = raw[base] & 255;
            int green = raw[base + 1] & 255;
            int blue = raw[base + 2] & 255;
            pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }
        return pixels;
    }

    private static int[] unpackRgb565(byte[] raw, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int packed = (raw[i * 2] & 255) << 8 | raw[i * 2 + 1] & 255;
            // Each field is scaled back to 0-255 by multiplying by 255 and dividing by its
            // maximum, so a full field gives 255. Continuing 0xFC08: red 31 becomes 255, green 32
            // becomes 129 and blue 8 becomes 65.
            int red = (packed >> 11 & 31) * 255 / 31;
            int green = (packed >> 5 & 63) * 255 / 63;
            int blue = (packed & 31) * 255 / 31;
            pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }
        return pixels;
    }

    private static int[] unpackRgb332(byte[] raw, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int packed = raw[i] & 255;
            // 0xF1 unpacks to red 7 -> 255, green 4 -> 145 and blue 1 -> 85; blue has only four
            // levels.
            int red = (packed >> 5 & 7) * 255 / 7;
            int green = (packed >> 2 & 7) * 255 / 7;
            int blue = (packed & 3) * 255 / 3;
            pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }
        return pixels;
    }

    /**
     * Pairs the chosen layout name with its bytes, since decoding needs both.
     */
    public record EncodedPhoto(String formatVersion, byte[] compressedData) {}
}
