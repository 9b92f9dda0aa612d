// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

// A texture read from a resource pack: here the classpath file assets/<namespace>/<path>.
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    private int width;
    private int height;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /**
     * Takes no resource manager and reads no texture metadata such as blur or clamp, unlike the
     * game's load, which reads through the resource manager.
     */
    public void load() throws IOException {
        String resource = "assets/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SimpleTexture.class.getClassLoader();
        }
        NativeImage image;
        try (InputStream input = loader.getResourceAsStream(resource)) {
            if (input == null) {
                throw new FileNotFoundException(location.toString());
            }
            image = NativeImage.read(input);
        }
        width = image.getWidth();
        height = image.getHeight();
        Runnable upload = () -> {
            TextureUtil.prepareImage(getId(), image.getWidth(), image.getHeight());
            image.upload(0, 0, 0, false);
            image.close();
        };
        if (RenderSystem.isOnRenderThread()) {
            upload.run();
        } else {
            RenderSystem.recordRenderCall(upload::run);
        }
    }

    // Host extra: the size read from the file.
    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
