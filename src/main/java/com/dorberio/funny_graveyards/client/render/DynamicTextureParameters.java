package com.dorberio.funny_graveyards.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

/**
 * Filtering for photo textures: linear or nearest, no mipmaps, edges clamped so cropped UVs do not
 * bleed. DynamicTexture.upload() resets a texture to nearest filtering and repeated edges, so the
 * parameters are applied as a render call, after the uploads made this frame.
 */
@OnlyIn(Dist.CLIENT)
public final class DynamicTextureParameters {
    private DynamicTextureParameters() {
    }

    public static void configure(DynamicTexture texture, boolean linear) {
        RenderSystem.recordRenderCall(() -> apply(texture, linear));
    }

    private static void apply(DynamicTexture texture, boolean linear) {
        // A texture released before the call ran has no pixels left and nothing to configure.
        if (texture.getPixels() == null) {
            return;
        }
        texture.bind();
        int filter = linear ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, filter);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, filter);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
    }
}
