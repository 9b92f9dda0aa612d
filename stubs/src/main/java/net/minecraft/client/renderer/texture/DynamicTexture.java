// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import org.jetbrains.annotations.Nullable;

// Owns its NativeImage; GL work off the render thread is deferred to RenderSystem's queue.
public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        onRenderThread(() -> {
            if (this.pixels != null) {
                TextureUtil.prepareImage(getId(), pixels.getWidth(), pixels.getHeight());
                upload();
            }
        });
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
        onRenderThread(() -> TextureUtil.prepareImage(getId(), width, height));
    }

    private static void onRenderThread(Runnable work) {
        if (RenderSystem.isOnRenderThread()) {
            work.run();
        } else {
            RenderSystem.recordRenderCall(work::run);
        }
    }

    public void upload() {
        // Throws on a disposed texture, while the game only logs a warning and skips the upload.
        if (pixels == null) {
            throw new IllegalStateException("Trying to upload disposed texture " + id);
        }
        bind();
        pixels.upload(0, 0, 0, false);
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
