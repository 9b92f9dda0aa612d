// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static int generateTextureId() {
        RenderSystem.assertOnRenderThread();
        return GL11C.glGenTextures();
    }

    public static void releaseTextureId(int id) {
        RenderSystem.assertOnRenderThread();
        GL11C.glDeleteTextures(id);
    }

    // Allocates RGBA8 storage (level 0 only) for the texture and leaves it bound.
    public static void prepareImage(int id, int width, int height) {
        RenderSystem.bindTexture(id);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexParameterf(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MIN_LOD, 0.0F);
        GL11C.glTexParameterf(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LOD, 0.0F);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
    }
}
