// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

// Pixels live in Java, packed ABGR (red in the low byte) like the game's RGBA format.
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored and the pixels live in a Java int array, whereas the game allocates
     * native memory for them.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        // Decoding goes through ImageIO, so the formats accepted and the failure text follow
        // ImageIO; the game decodes with STB image and reports STB's failure reason.
        BufferedImage source = ImageIO.read(input);
        if (source == null) {
            throw new IOException("Could not load image: unsupported or corrupt data");
        }
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.pixels[x + y * image.width] = swapRedBlue(source.getRGB(x, y));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return data()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        data()[index(x, y)] = abgr;
    }

    public void copyFrom(NativeImage other) {
        int[] source = other.data();
        System.arraycopy(source, 0, data(), 0, Math.min(source.length, pixels.length));
    }

    // Area-averaging resample of the given source rectangle onto the whole destination image.
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage dest) {
        int[] src = data();
        int[] out = dest.data();
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("Sub-rectangle outside of image bounds");
        }
        double sx = (double) w / dest.width;
        double sy = (double) h / dest.height;
        for (int dy = 0; dy < dest.height; dy++) {
            int y0 = y + (int) Math.floor(dy * sy);
            int y1 = Math.max(y0 + 1, y + (int) Math.ceil((dy + 1) * sy));
            for (int dx = 0; dx < dest.width; dx++) {
                int x0 = x + (int) Math.floor(dx * sx);
                int x1 = Math.max(x0 + 1, x + (int) Math.ceil((dx + 1) * sx));
                long r = 0, g = 0, b = 0, a = 0;
                int count = 0;
                for (int py = y0; py < Math.min(y1, y + h); py++) {
                    for (int px = x0; px < Math.min(x1, x + w); px++) {
                        int c = src[px + py * width];
                        r += c & 0xFF;
                        g += c >> 8 & 0xFF;
                        b += c >> 16 & 0xFF;
                        a += c >>> 24;
                        count++;
                    }
                }
                out[dx + dy * dest.width] = (int) (a / count) << 24 | (int) (b / count) << 16 | (int) (g / count) << 8 | (int) (r / count);
            }
        }
    }

    public void flipY() {
        int[] data = data();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int other = height - 1 - y;
            System.arraycopy(data, y * width, row, 0, width);
            System.arraycopy(data, other * width, data, y * width, width);
            System.arraycopy(row, 0, data, other * width, width);
        }
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(toBufferedImage(), "png", out)) {
            throw new IOException("No PNG writer available");
        }
        return out.toByteArray();
    }

    public void writeToFile(Path path) throws IOException {
        Files.write(path, asByteArray());
    }

    // Uploads the whole image into the bound GL_TEXTURE_2D at (x, y), then sets NEAREST filtering
    // and REPEAT wrapping as the game's upload does.
    public void upload(int level, int x, int y, boolean mipmap) {
        // The GL calls run on whichever thread calls this; the game's upload instead queues itself
        // with RenderSystem.recordRenderCall when it is not on the render thread.
        int[] data = data();
        ByteBuffer buffer = BufferUtils.createByteBuffer(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asIntBuffer().put(data);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, mipmap ? GL11C.GL_NEAREST_MIPMAP_LINEAR : GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, level, x, y, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
    }

    // Reads the bound GL_TEXTURE_2D back (rows come bottom-up, as GL stores them).
    public void downloadTexture(int level, boolean opaque) {
        // Unlike the game's version, this does not first assert that it is running on the render
        // thread.
        int[] data = data();
        ByteBuffer buffer = BufferUtils.createByteBuffer(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, level, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
        buffer.asIntBuffer().get(data);
        if (opaque) {
            for (int i = 0; i < data.length; i++) {
                data[i] |= 0xFF000000;
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private BufferedImage toBufferedImage() {
        int[] data = data();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, swapRedBlue(data[x + y * width]));
            }
        }
        return image;
    }

    private int[] data() {
        int[] data = pixels;
        if (data == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return data;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return x + y * width;
    }

    // ARGB <-> ABGR: only the red and blue bytes trade places.
    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }
}
